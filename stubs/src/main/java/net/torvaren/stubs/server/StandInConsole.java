/* Part of the stand-in Paper server: the console sender (op); what it is sent is printed as plain lines. */
package net.torvaren.stubs.server;

import java.util.Set;
import net.kyori.adventure.audience.MessageType;
import net.kyori.adventure.identity.Identity;
import net.kyori.adventure.text.Component;
import org.bukkit.Server;
import org.bukkit.command.ConsoleCommandSender;
import org.bukkit.permissions.Permission;
import org.bukkit.permissions.PermissionAttachmentInfo;

final class StandInConsole implements ConsoleCommandSender {
    private final StandInServer server;
    private final Permissions permissions;

    StandInConsole(StandInServer server) {
        this.server = server;
        this.permissions = new Permissions(server, this);
    }

    @Override public void sendMessage(String message) { server.print(message); }
    @Override public void sendMessage(String... messages) { for (String m : messages) sendMessage(m); }
    @Override public void sendMessage(Component message) { server.print(Text.plain(message)); }
    @SuppressWarnings("deprecation")
    @Override public void sendMessage(Identity source, Component message, MessageType type) { sendMessage(message); }
    @Override public void sendActionBar(Component message) { server.print(Text.plain(message)); }
    @Override public String getName() { return "CONSOLE"; }
    @Override public Component name() { return Component.text(getName()); }
    @Override public Server getServer() { return server; }
    @Override public boolean isOp() { return true; }
    @Override public void setOp(boolean op) { throw new UnsupportedOperationException("Cannot change operator status of server console"); }
    @Override public boolean hasPermission(String node) { return permissions.has(node); }
    @Override public boolean hasPermission(Permission perm) { return permissions.has(perm.getName()); }
    @Override public Set<PermissionAttachmentInfo> getEffectivePermissions() { return permissions.infos(); }
}
