/*
 * One configured vote site with its id, display name, link and service.
 */
package net.torvaren.api.reward;

import java.util.Objects;

/**
 * Eine Voteliste.
 *
 * @param id   die Kenn.
 * @param name  der Name, ohne Namen die Kenn.
 * @param url   der Link, kann leer sein.
 * @param service der Dienst der Seite, kann leer sein.
 */
public record VoteSite(String id, String name, String url, String service) {

    public VoteSite {
        Objects.requireNonNull(id, "id");
        // A null or blank name falls back to the id: id "abc" with name " " gives the name "abc".
        name = name == null || name.isBlank() ? id : name;
        url = url == null ? "" : url;
        service = service == null ? "" : service;
    }
}
