/*
 * Builds a tree of TagNode groups by splitting names at separator characters, so that names
 * sharing a leading segment fall under one branch. Strings or imported TagItems are first attached
 * as flat children of a root, then parser sorts them, groups them by first segment and recurses
 * into each group. doImport merges the parsed result into the kept root by name, doAutoRemove
 * drops leaves whose TagItem is gone, and doExport flattens the expanded branches into a list with
 * depths. The separator, root name and isContain flag are saved or loaded through SetupReadWrite.
 */
package com.jalrator.rfidlib.data;

import android.content.Context;

import com.jalrator.rfidlib.comm.ISettingEven;
import com.jalrator.rfidlib.comm.SetupReadWrite;
import com.jalrator.rfidlib.rfid.TagItem;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class TagTree implements ISettingEven {
    private static final String TAG = "TagTree";
    private static final boolean DEBUG = false;


    private TagNode root;
    /**
     * When set, a multi-character split keeps each separator at the end of the segment it closes;
     * a one-character split ignores it.
     */
    private boolean isContain = false;
    /**
     * A one-character value is used as a String.split pattern; a longer one is treated as a set of
     * separator characters.
     */
    private String splite = ":";//分割符


    public TagTree() {
        root = new TagNode("全部");
    }

    public void setRootName(String value){
        root.name=value;
    }

    public String getRootName(){
        return root.name;
    }

    public void setSplite(String splite) {
        this.splite = splite;
    }

    public String getSplite() {
        return splite;
    }

    public void setContain(boolean contain) {
        isContain = contain;
    }

    public boolean getContain() {
        return isContain;
    }

    /**
     * Orders leaves before branches, and nodes of the same kind by case-sensitive name.
     */
    public static class CompareNode implements Comparator<TagNode> {
        @Override
        public int compare(TagNode t1, TagNode t2) {
            if (!t1.isEnd() && t2.isEnd()) {
                return 1;
            } else if (t1.isEnd() && !t2.isEnd()) {
                return -1;
            } else {
                return t1.name.compareTo(t2.name);
            }
        }
    }

    public static class CompareText implements Comparator<String> {
        @Override
        public int compare(String t1, String t2) {
            return t1.compareTo(t2);
        }
    }

    /**
     * Appends a copy of node at the given depth, then recurses into its children only if node is
     * expanded, so collapsed branches hide their subtrees. A null tag on the original node is
     * replaced by the node itself before copying. Returns the list size after this subtree is
     * added.
     */
    private int nodeToList(ArrayList<TagNode> list, TagNode node, int level) {
        if (node == null) {
            return 0;
        }
        if (node.tag == null) {
            node.tag = node;
        }
        TagNode n = new TagNode(node);
        n.level = level;
        list.add(n);
        if (node.expan && (node.list.size() > 0)) {
            for (TagNode t : node.list) {
                nodeToList(list, t, level + 1);
            }
        }
        return list.size();
    }


    private ArrayList<TagNode> toList() {
        ArrayList<TagNode> list = new ArrayList<TagNode>();
        int count = nodeToList(list, root, 0);
        if (count > 0) {
            return list;
        }
        return null;
    }

    /**
     * Merges list into node's children: a child whose name matches an existing one (ignoring case)
     * is merged recursively into it, any other is appended as is. Returns false only for a null or
     * empty list.
     */
    public boolean addList(TagNode node, List<TagNode> list) {
        if (list == null) {
            return false;
        }
        if (list.size() == 0) {
            return false;
        }
        for (TagNode n : list) {
            TagNode t = findInList(n.name, node.list);
            if (t != null) {
                addList(t, n.list);
            } else {
                node.list.add(n);
            }
        }
        return true;
    }

    /**
     * Each tag becomes a node named by its EPC text with the TagItem as payload; these are grouped
     * under a temporary root and then merged into the kept root. Returns whether the kept tree has
     * any TagItem leaf afterward.
     */
    public boolean doImport(List<TagItem> tags) {
        TagNode root = new TagNode("root");
        List<TagNode> list = new ArrayList<>();
        for (TagItem tag : tags) {
            TagNode n=new TagNode(tag.getTextEpc());
            n.tag=tag;
            list.add(n);
        }
        root.list=list;

        parser(root, splite);
        addList(this.root, root.list);

        return (this.root.getCount() > 0);
    }

    /* 自动删除已经不存在的标签
     * */
    public boolean doAutoRemove(TagNode node, List<TagItem> list) {
        // Loops over a copy so that removing from node.list during the loop does not disturb
        // iteration. Only leaves are removed; a branch left empty stays in the tree.
        for (TagNode e : new ArrayList<>(node.list)) {
            if (!e.isEnd()) {
                if (e.list.size() > 0) {
                    doAutoRemove(e, list);
                }
            } else {
                if (e.tag instanceof TagItem) {
                    TagItem t = findInList((TagItem) e.tag, list);
                    if (t == null) {
                        node.list.remove(e);
                    }
                }
            }
        }
        return true;
    }

    public void autoRemove(List<TagItem> list) {
        doAutoRemove(root, list);
    }

    public ArrayList<TagNode> doExport() {
        return toList();
    }

    //按equal查一个标签
    public static TagItem findInList(TagItem tag, List<TagItem> list) {
        // Returns the first entry that TagItem.equal matches, or null.
        for (TagItem t : list) {
            if (t.equal(tag)) {
                return t;
            }
        }
        return null;
    }

    //按名称查一个节点，用于重建Paser用
    public static TagNode findInList(String name, List<TagNode> list) {
        // First match wins, ignoring case.
        for (TagNode n : list) {
            if (n.name.equalsIgnoreCase(name)) {
                return n;
            }
        }
        return null;
    }

    //按名称、层级和引用查一个节点
    public static TagNode findInList(TagNode node, List<TagNode> list) {
        if (node == null) {
            return null;
        }
        if (list == null) {
            return null;
        }
        for (TagNode n : list) {
            // Name is compared ignoring case, but level must be equal and tag must be the same
            // object.
            if (n.name.equalsIgnoreCase(node.name)) {
                if (n.level == node.level) {
                    if (n.tag == node.tag) {
                        return n;
                    }
                }
            }
        }
        return null;
    }

    public TagNode find(String name) {
        return findInTree(name, root);
    }

    //按名称查一个节点，用于查找用
    public static TagNode findInTree(String name, TagNode root) {
        // The root's own name is tested first; child branches are then searched through this same
        // check on their names, and leaves by name, ignoring case, depth-first.
        if (name.equalsIgnoreCase(root.name)) {
            return root;
        }
        for (TagNode node : root.list) {
            if (node.isEnd()) {
                if (node.name.equalsIgnoreCase(name)) {
                    return node;
                }
            } else {
                TagNode node2 = findInTree(name, node);
                if (node2 != null)
                    return node2;
            }
        }
        return null;
    }

    //按节点名称在树中查找
    public static TagNode findInTree(TagNode node, TagNode root) {
        if (node.name.equalsIgnoreCase(root.name)) {
            return root;
        }
        for (TagNode n : root.list) {
            if (n.isEnd()) {
                if (n.name.equalsIgnoreCase(node.name)) {
                    return n;
                }
            } else {
                TagNode node2 = findInTree(node.name, n);
                if (node2 != null)
                    return node2;
            }
        }
        return null;
    }

    /**
     * Replaces the whole tree and also updates the stored separator.
     */
    public void doParser(ArrayList<String> list, String s) {
        splite = s;
        root = parser(list, s);
    }

    public void doParser(String[] ar, String s) {
        splite = s;
        root = parser(ar, s);
    }

    /**
     * Example with isContain off: "A=B+C*D" split by "=+*C" gives A, B, D, because C counts as a
     * separator and empty segments are dropped. With isContain on, "1001花M1001" split by "LSMF"
     * gives "1001花M" and "1001". Returns null for an empty split, or when a multi-character split
     * leaves no segment.
     */
    private String[] doSplit(String name, String split) {
        if (split.length() == 1) {
            if (name.contains(split)) {
                return name.split(split);
            } else {
                return new String[]{name};
            }
        } else if (split.length() > 1) {
            List<String> list = new ArrayList<>();
            StringBuffer sb = new StringBuffer();
            for (int i = 0; i < name.length(); i++) {
                char c = name.charAt(i);
                if (split.contains("" + c)) {
                    if (sb.length() > 0) {
                        if (isContain) {
                            sb.append(c);
                        }
                        list.add(sb.toString());
                        sb = new StringBuffer();
                    }
                } else {
                    sb.append(c);
                }
            }
            if (sb.length() > 0) {
                list.add(sb.toString());
            }
            if (list.size() > 0) {
                String[] ar = new String[list.size()];
                for (int i = 0; i < list.size(); i++) {
                    ar[i] = list.get(i);
                }
                return ar;
            }
        }
        return null;
    }

    /**
     * Groups node's children by first name segment and recurses into each group; fewer than two
     * children are left unchanged, so a lone child keeps its full name. Example with "-": children
     * "a-b-c" and "a-d" become group a holding "b-c" and "d"; inside a, "b-c" becomes group b
     * holding c, while "d" stays as it is.
     */
    private int parser(TagNode node, String split) {
        if (node == null) {
            return 0;
        }
        if (node.list == null) {
            return 0;
        }
        if (node.list.size() < 2) {
            return 0;
        }
        // Sorting first keeps the grouped output ordered by name.
        Collections.sort(node.list, new CompareNode());
        int index = 0;
        List<TagNode> list = new ArrayList<>();
        while (++index < (node.list.size() + 1)) {
            TagNode t = node.get(index - 1);
            if (t != null) {
                String name = t.name;
                if ((name != null) && (split != null)) {
                    String[] ar = doSplit(name, split);
                    if (ar != null) {
                        if (ar.length > 1) {
                            String name1 = ar[0];
                            // The remaining segments are rejoined with the whole split string,
                            // which later calls split again at its characters.
                            t.name = limitText(ar, 1, split);
                            TagNode t1 = findInList(name1, list);
                            if (t1 != null) {
                                // The child is renamed in place before being copied, so the
                                // original node also carries the shortened name.
                                t1.add(new TagNode(t));
                            } else {
                                TagNode t2 = new TagNode(name1);
                                t2.add(new TagNode(t));
                                list.add(t2);
                            }
                        } else {
                            list.add(new TagNode(t));
                        }
                    } else {
                        list.add(new TagNode(t));
                    }
                }
            }
        }
        int count = 0;
        // The old children are replaced by the grouped list before recursing, so each group is
        // parsed exactly once.
        node.list.clear();
        node.list.addAll(list);
        while (count < list.size()) {
            parser(list.get(count), split);
            count++;
        }
        return node.getCount();
    }

    /**
     * Sorts the caller's list in place before building the root.
     */
    public TagNode parser(ArrayList<String> things, String split) {
        TagNode root = new TagNode("全部");
        Collections.sort(things, new CompareText());
        for (String s : things) {
            root.add(new TagNode(s));
        }
        parser(root, split);
        return root;
    }

    public TagNode parser(String[] things, String split) {
        ArrayList<String> list = new ArrayList<>(Arrays.asList(things));
        return parser(list, split);
    }

    /**
     * Joins ar from offset onward with split between items; for example ["a","b","c"], 1, "-"
     * gives "b-c".
     */
    private String limitText(String[] ar, int offset, String split) {
        StringBuilder s = new StringBuilder();
        for (int i = offset; i < ar.length; i++) {
            s.append(ar[i]);
            if (i < (ar.length - 1)) {
                s.append(split);
            }
        }
        return s.toString();
    }


    public void clean() {
        root.clean();
    }

    @Override
    public String toString() {
        return "TagTree{" +
                "root=" + root +
                ",splite='" + splite + '\'' +
                '}';
    }

    public void updateSetup(Context context, boolean write) {
        // The write flag and the class name are passed to SetupReadWrite, and the same readWrite
        // calls below serve both loading and saving.
        SetupReadWrite setup = new SetupReadWrite(context, write, getClass().getName());
        OnSetupUpdate(setup);
    }

    @Override
    public void OnSetupUpdate(SetupReadWrite setup) {
        // Each value is passed to readWrite under its key along with its current value, and the
        // result is stored back.
        splite = setup.readWrite("splite", splite);
        root.name = setup.readWrite("name", root.name);
        isContain = setup.readWrite("isContain", isContain);
    }

    /**
     * Demonstrates parsing sample names with "-:/" as separator characters, both doSplit modes,
     * and flattening with toList, which only descends into expanded nodes.
     */
    public static void main(String args[]) {
        String s[] = {"男-外套-大-10001", "男-外套-大-10002", "男-外套-中-10003", "男-外套-小-10004"
                , "男-衬衣-大-10005", "男-衬衣-中-10006", "男-衬衣-小-10007"
                , "女-衬衣-小-10008"
                , "女-短裙-小-10009", "女-短裙-小-10010"
                , "童装-小-10010", "童装:小-10/011"};

        TagTree tree = new TagTree();
        TagNode root = tree.parser(s, "-:/");
        System.out.println("生成树结构:\n" + root + ".");
        tree.setContain(true);
        String[] ar = tree.doSplit("1001花M1001", "LSMF");
        if (ar != null) {
            for (int i = 0; i < ar.length; i++) {
                System.out.println("ar[" + i + "]=" + ar[i]);
            }
        }
        tree.setContain(false);
        ar = tree.doSplit("A=B+C*D", "=+*C");
        if (ar != null) {
            for (int i = 0; i < ar.length; i++) {
                System.out.println("ar[" + i + "]=" + ar[i]);
            }
        }
        tree.root = root;
        ArrayList<TagNode> list = tree.toList();
        if (list != null) {
            for (TagNode node : list) {
                StringBuilder s2 = new StringBuilder();
                for (int i = 0; i < node.level; i++) {
                    s2.append("|");
                }
                System.out.println(s2 + "+->" + node.getName() + ",(" + node.level + ")");
            }
        }
    }
}
