/*
 * A mutable tree node holding an id, a name, a type, a parent link and a set of children, used to
 * build and query a hierarchy. addChild links both directions. The path methods recurse up the
 * parent chain to build separator-joined id or name paths. getChildrenIds returns child ids
 * ordered by TreeNodeComparator, and getCountsMap recursively tallies nodes per type. A null name
 * is accepted but prints a stack trace, both at construction and in setName.
 */
package zalmerio.eye.site.ui.tree;

import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Set;

public class TreeNode
{
   /**
    * A single stateless comparator shared by every node.
    */
   protected static TreeNodeComparator comp = new TreeNodeComparator();
    String id;
    String name;
    String type;
    /**
     * TreeNode does not override equals or hashCode, so membership is by identity: re-adding the
     * same node keeps one entry, while two distinct nodes with equal ids are both kept. Iteration
     * order is unspecified.
     */
    Set children = new HashSet();
    TreeNode parent;
    
    public TreeNode()
    {
    }
    
    public TreeNode(String id, String name, String type)
    {
    	this.id = id;
    	this.name = name;
        this.type = type;
        
        // trace where a node is created without a name
        if(name == null)
        {
            // The stack trace only goes to standard error; the node is still created with a null
            // name.
            new Exception().printStackTrace();
        }
    }

    public TreeNode(String id, String name, String type, TreeNode parent)
    {
        this.id = id;
        this.name = name;
        this.type = type;
        this.parent = parent;
        
        // trace where a node is created without a name
        if(name == null)
        {
            new Exception().printStackTrace();
        }
    }

    /**
     * The given set is stored as is, so the parent fields of nodes already in it are not updated;
     * with a null set addChild fails, while getChildrenIds returns null.
     */
    public TreeNode(String id, String name, String type, TreeNode parent, Set children)
    {
        this();
    	this.id = id;
    	this.name = name;
        this.type = type;
        this.children = children;
        this.parent = parent;
        
        // trace where a node is created without a name
        if(name == null)
        {
            new Exception().printStackTrace();
        }
    }
    
    /**
     * Null is ignored. The child's parent is switched to this node without removing the child from
     * a previous parent's set.
     */
    public void addChild(TreeNode child)
    {
        if(child != null)
        {
           children.add(child);
           child.setParent(this);
        }   
    }    
    
    /**
     * Recurses to the root first and appends each id on the way back down. Example: for root r,
     * child a and grandchild b, b.getIdPathToRoot("/", true) gives r/a/b, and with false gives a/b
     * because the root returns null; on the root itself false gives null.
     */
    public String getIdPathToRoot(String sep, boolean includeRoot)
    {
        String result = null;
        if(parent != null)
        {
            result = parent.getIdPathToRoot(sep, includeRoot);
        }
        else if(!includeRoot)
        {
            return null;
        }
        
        if(result == null)
        {
            result = id;
        }
        else
        {
            result = result + sep + id;
        }
        
        return result;
    }

    /**
     * Same recursion as getIdPathToRoot, joining names instead of ids.
     */
    public String getNamePathToRoot(String sep, boolean includeRoot)
    {
        String result = null;
        if(parent != null)
        {
            result = parent.getNamePathToRoot(sep, includeRoot);
        }
        else if(!includeRoot)
        {
            return null;
        }
        
        if(result == null)
        {
            result = name;
        }
        else
        {
            result = result + sep + name;
        }
        
        return result;
    }

    public String[] getChildrenIds()
    {
        if(children == null)
        {
            return null;
        }

        // Sorting a copy leaves the children set and its order untouched.
        List list = new LinkedList(children);

        Collections.sort(list, comp);

        List idsList = new LinkedList();
        TreeNode tn = null;
        for(int i = 0; i < list.size(); i++)
        {
           tn = (TreeNode)list.get(i);
           idsList.add(tn.getId());
        }
        return (String[])idsList.toArray(new String[idsList.size()]);
    }

    static class TreeNodeComparator implements Comparator
    {
        public int compare(Object o1, Object o2)
        {
            TreeNode tn1 = (TreeNode)o1;
            TreeNode tn2 = (TreeNode)o2;

            // Null nodes, and then nodes with null names, sort before any named node.
            if(tn1 == null && tn2 == null)
            {
               return 0;
            }
            else if(tn1 == null)
            {
               return -1;
            }
            else if(tn2 == null)
            {
               return 1;
            }

            String n1 = tn1.getName();
            String n2 = tn2.getName();

            if(n1 == null && n2 == null)
            {
               return 0;
            }
            else if(n1 == null)
            {
               return -1;
            }
            else if(n2 == null)
            {
               return 1;
            }

            // A node named exactly other, matched case-sensitively, sorts after the other names,
            // placing it at the end of the list.
            if(n1.equals("other"))
            {   
               return 1;
            }
            else if(n2.equals("other"))
            {
               return -1;
            }
            else 
            {
               // Remaining names compare case-insensitively, so beta precedes Gamma.
               return n1.toLowerCase().compareTo(n2.toLowerCase());
            }
        }
    }
    
    /**
     * Children are always counted with includeRoot true. Example: a root of type Module with
     * children of types Log, Log and Module gives Log=2, Module=1 for includeRoot false, and
     * Module=2 for true.
     */
    public HashMap getCountsMap(boolean includeRoot)
    {
        HashMap map = new HashMap();
        if(hasChildren())
        {
            Iterator it = children.iterator();
            TreeNode treeNode = null;
            HashMap tmpMap = null;
            while(it.hasNext())
            {
                treeNode = (TreeNode)it.next();
                tmpMap = treeNode.getCountsMap(true);
                if(tmpMap != null)
                {
                    addCountMap(map, tmpMap);
                }    
            }    
        }    
        
        // A node with a parent always counts itself; includeRoot only decides for a node without
        // one.
        if(includeRoot || parent != null)
        {    
           String type = getType();
           if(type != null)
           {
               addCountToType(map, type, 1);
           }    
        }
        return map;
    }
    
    private void addCountToType(HashMap map, String type, int value)
    {
        // Adds value to the Integer stored under type, starting from value when the type is
        // absent.
        Integer count = (Integer)map.get(type);
        if(count == null)
        {
            count = new Integer(value);
        }    
        else
        {    
            count = new Integer(count.intValue() + value);
        }   
        map.put(type, count);
    }
    
    private void addCountMap(HashMap map, HashMap mapToAdd)
    {
        if(map == null || mapToAdd == null)
        {
            return;
        }
        
        Iterator it = mapToAdd.keySet().iterator(); 
        String type = null;
        Integer count = null;
        while(it.hasNext())
        {
            type = (String)it.next();
            count = (Integer)mapToAdd.get(type);
            if(count != null)
            {
                addCountToType(map, type, count.intValue());
            }
        }   
    }
    
    private boolean hasChildren()
    {
        return (children != null && children.size() > 0);
    }

    public TreeNode[] getChildrenArr()
    {
        // Order follows the HashSet and is not sorted, unlike getChildrenIds.
        return (TreeNode[])children.toArray(new TreeNode[children.size()]);
    }
    
    public String toString()
    {
        return "id: " + id + ", name: " + name;
    }
    
	public Set getChildren()
    {
		return children;
	}

	public void setChildren(Set children)
    {
		this.children = children;
	}

	public String getId()
    {
		return id;
	}

	public void setId(String id)
    {
		this.id = id;
	}

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        // trace where a node gets no name
        if(name == null)
        {
            // The trace is printed, but the null name is still stored.
            new Exception().printStackTrace();
        }
        this.name = name;
    }

    public TreeNode getParent()
    {
        return parent;
    }

    public void setParent(TreeNode parent)
    {
        this.parent = parent;
    }

    public String getType()
    {
        return type;
    }

    public void setType(String type)
    {
        this.type = type;
    }
}
