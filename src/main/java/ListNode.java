/**
 * Keeps four doubly linked lists whose heads sit in a shared static array, with each node
 * recording its list in listIndex, which is -1 while unlinked; unlinkAll empties every list by
 * repeatedly detaching its head.
 */
final class ListNode {
    private static ListNode[] lists;

    private ListNode next;
    private ListNode prev;
    private int listIndex;

    static {
        lists = new ListNode[4];
    }

    ListNode() {
        this.listIndex = -1;
    }

    // Unlinks every node from each of the lists until all are empty.
    static void unlinkAll() {
        for (int i = 0; i < 4; ++i) {
            while (lists[i] != null) {
                final ListNode node;
                if ((node = lists[i]).prev != null) {
                    node.prev.next = node.next;
                } else {
                    // A head has no prev, so the head slot is advanced through the node's own
                    // listIndex, which the loop relies on matching i.
                    lists[node.listIndex] = node.next;
                }
                if (node.next != null) {
                    node.next.prev = node.prev;
                }
                node.listIndex = -1;
                node.next = null;
                node.prev = null;
            }
        }
    }
}
