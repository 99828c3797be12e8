/*
 * Forms a node of a tag grouping tree: a name, a depth, an optional payload in tag and a list of
 * child nodes. Leaves are nodes that hold a TagItem and have no children; getCount tallies them
 * through the subtree, and Dump renders the subtree as indented text. TagTree reads expan and
 * level when it flattens the tree for display.
 */
package com.jalrator.rfidlib.data;

import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;
import java.util.List;

public class TagNode {
    public List<TagNode> list = new ArrayList<>();
    public Object tag;// TagItem or TagNode
    public String name;
    public int level;
    public boolean expan;

    public TagNode() {
    }


    public TagNode(String name) {
        this.name = name;
        expan = false;
    }

    public TagNode(String name, Object tag) {
        this.name = name;
        this.tag = tag;
        expan = false;
    }

    public TagNode(String name, Object tag, int level) {
        this.name = name;
        this.level = level;
        this.tag = tag;
        this.expan = false;
    }

    public TagNode(String name, Object tag, int level, boolean expan) {
        this.name = name;
        this.level = level;
        this.tag = tag;
        this.expan = expan;
    }

    /**
     * Shallow copy: the child list is new, but the children and tag are the same objects as in
     * item, so changing a child through either node shows in both.
     */
    public TagNode(TagNode item) {
        this.tag = item.tag;
        this.name = item.name;
        this.level = item.level;
        this.expan = item.expan;
        this.list = new ArrayList<>();
        this.list.addAll(item.list);
    }

    public TagNode get(int position) {
        if (position < list.size() && position >= 0) {
            return list.get(position);
        }
        return null;
    }

    public void add(TagNode node) {
        list.add(node);
    }

    /**
     * Empties every descendant list depth-first before this one, so nodes still held elsewhere
     * lose their children too.
     */
    public void clean() {
        for (TagNode node : list) {
            node.clean();
        }
        list.clear();
    }

    /**
     * A node with children, or with a payload that is not a TagItem (null included), counts as a
     * branch even when it has no children.
     */
    public boolean isEnd() {
        if (tag instanceof TagItem) {
            return (list.size() < 1);
        }
        return false;
    }

    /**
     * Counts the leaves in this subtree, this node included if it is one; for example, a branch
     * with two TagItem leaves and a child branch holding one leaf returns 3.
     */
    public int getCount() {
        int count = 0;
        if (isEnd()) {
            count++;
        }
        for (TagNode node : list) {
            if (node.isEnd()) {
                count++;
            } else {
                count += node.getCount();
            }
        }
        return count;
    }

    public String Dump(int level) {
        StringBuilder sp = new StringBuilder();
        for (int i = 0; i < level; i++) {
            sp.append("\t");
        }
        StringBuilder s = new StringBuilder();
        // Overwrites level with the depth it is printed at, so toString resets this node's level
        // to 0.
        this.level=level;
        s.append(name);
        s.append("(");
        s.append(this.level);
        s.append(")");
        s.append("[");
        s.append(getCount());
        s.append("]");
        if (list.size() > 0) {
            s.append("={");
            for (TagNode n : list) {
                s.append("\n");
                s.append(sp);
                s.append("\t");
                // Leaves print as bare names; branches recurse one tab deeper.
                if (n.isEnd()) {
                    s.append(n.name);
                } else {
                    s.append(n.Dump(level + 1));
                }
                s.append(",");
            }
            s.append("\n");
            s.append(sp);
            s.append("}");
        } else {
            s.append("={}");
        }
        return s.toString();
    }

    @Override
    public String toString() {
        return Dump(0);
    }


    public String getName() {
        return name;
    }
}
