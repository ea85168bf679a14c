package net.torvaren.api.admin;

/**
 * The result of an update check.
 *
 * @param current the version this server is running
 * @param latest  the newest release
 * @param url     the release page
 */
public record UpdateInfo(String current, String latest, String url) {
}
