/*
 * Part of the LuckPerms stand-in: a node a group or user holds (permission, parent group, prefix,
 * suffix or meta entry), handed to the core as net.luckperms.api.node.Node / PermissionNode /
 * InheritanceNode / PrefixNode / SuffixNode / MetaNode through api(). Builder stands in for
 * PrefixNode.Builder, MetaNode.Builder and InheritanceNode.Builder. key is the permission, group
 * or meta key, value the prefix, suffix or meta value.
 */
package net.torvaren.stubs.luckperms;

import net.luckperms.api.model.group.Group;
import net.luckperms.api.node.Node;
import net.luckperms.api.node.NodeType;
import net.luckperms.api.node.types.InheritanceNode;
import net.luckperms.api.node.types.MetaNode;
import net.luckperms.api.node.types.PermissionNode;
import net.luckperms.api.node.types.PrefixNode;
import net.luckperms.api.node.types.SuffixNode;

record StandInNode(NodeType<?> type, String key, String value, int priority, boolean granted) {

    static StandInNode permission(String permission, boolean granted) {
        return new StandInNode(NodeType.PERMISSION, permission, null, 0, granted);
    }

    static StandInNode inheritance(String group) {
        return new StandInNode(NodeType.INHERITANCE, group, null, 0, true);
    }

    static StandInNode prefix(String prefix, int priority) {
        return new StandInNode(NodeType.PREFIX, null, prefix, priority, true);
    }

    static StandInNode suffix(String suffix, int priority) {
        return new StandInNode(NodeType.SUFFIX, null, suffix, priority, true);
    }

    static StandInNode meta(String key, String value) {
        return new StandInNode(NodeType.META, key, value, 0, true);
    }

    /** The node as the LuckPerms API type of its kind. */
    Node api() {
        if (type == NodeType.PREFIX) return Partial.of(PrefixNode.class, this);
        if (type == NodeType.SUFFIX) return Partial.of(SuffixNode.class, this);
        if (type == NodeType.META) return Partial.of(MetaNode.class, this);
        if (type == NodeType.INHERITANCE) return Partial.of(InheritanceNode.class, this);
        return Partial.of(PermissionNode.class, this);
    }

    /** Stands in for PrefixNode.Builder (prefix, priority), MetaNode.Builder (key, value) and InheritanceNode.Builder (group). */
    static final class Builder {

        private final NodeType<?> type;
        private String key;
        private String value;
        private int priority;

        Builder(NodeType<?> type) {
            this.type = type;
        }

        public Builder prefix(String prefix) {
            value = prefix;
            return this;
        }

        public Builder priority(int priority) {
            this.priority = priority;
            return this;
        }

        public Builder key(String key) {
            this.key = key;
            return this;
        }

        public Builder value(String value) {
            this.value = value;
            return this;
        }

        public Builder group(Group group) {
            key = group.getName();
            return this;
        }

        public Node build() {
            if (type == NodeType.META) return StandInNode.meta(key, value).api();
            if (type == NodeType.INHERITANCE) return StandInNode.inheritance(key).api();
            return StandInNode.prefix(value, priority).api();
        }
    }
}
