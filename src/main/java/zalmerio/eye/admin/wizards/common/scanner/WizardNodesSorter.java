/*
 * Orders ModuleMember nodes by the dotted numeric sequence ids registered through addNode, and
 * falls back to name order when two sequences match. Nodes must be registered by id before
 * sorting, because any pair with an unregistered node compares as equal.
 */
package zalmerio.eye.admin.wizards.common.scanner;

import java.util.Comparator;
import java.util.HashMap;

import zalmerio.eye.ModuleMember;

// ========================================================================================================
// WizardNodesSorter
public class WizardNodesSorter implements Comparator {

    /**
     * Maps each node id to its sequence string. Registering the same id again replaces the earlier
     * sequence.
     */
    protected HashMap addedNodes;

    public WizardNodesSorter() {
        super();
        this.addedNodes = new HashMap();
    }

    public synchronized void addNode(ModuleMember node, String sequenceId) {
        this.addedNodes.put(node.getId(), sequenceId);
    }

    @Override
    public int compare(Object o1, Object o2) {

        // Identical references, including two nulls, are equal.
        if (o1 == o2)
            return 0;

        // A null node sorts before any non-null node.
        if (o1 == null)
            return -1;
        if (o2 == null)
            return 1;

        ModuleMember node1 = (ModuleMember) o1;
        ModuleMember node2 = (ModuleMember) o2;

        String id1 = node1.getId();
        String id2 = node2.getId();

        if (!this.addedNodes.containsKey(id1) || !this.addedNodes.containsKey(id2))
            return 0;

        int result = 0;

        String sequence1 = (String) this.addedNodes.get(id1);
        String sequence2 = (String) this.addedNodes.get(id2);

        if (sequence1 == sequence2) {
            result = 0; // both are pointing at the same address - or both are null
        } else {
            // A registered node with a null sequence sorts before one that has a sequence.
            if (sequence1 == null)
                return -1;
            if (sequence2 == null)
                return 1;

            if (!sequence1.equals(sequence2))
                result = this.compareSequences(sequence1, sequence2);
        }

        // equal sequences are ordered by name
        if (result == 0)
            result = node1.getName().compareTo(node2.getName());

        return result;
    }

    protected int compareSequences(String sequence1, String sequence2) {

        // Fields are compared as integers, not as text, so 1.10 sorts after 1.9 because 10 > 9. A
        // field that is not a whole number makes Integer.parseInt throw NumberFormatException.
        String[] seqArr1 = sequence1.split("\\.");
        String[] seqArr2 = sequence2.split("\\.");

        int minLen = Math.min(seqArr1.length, seqArr2.length);

        for (int i = 0; i < minLen; i++) {
            int v1 = Integer.parseInt(seqArr1[i]);
            int v2 = Integer.parseInt(seqArr2[i]);

            if (v1 > v2)
                return 1;
            else if (v2 > v1)
                return -1;
        }

        // if it reaches here, then both are identical in all the common fields
        if (seqArr1.length > seqArr2.length)
            return 1; // 1.1.1 > 1.1

        if (seqArr1.length < seqArr2.length)
            return -1; // 1.1 < 1.1.1

        return 0;
    }

}
