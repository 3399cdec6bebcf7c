/*
 * One link of EntryList, holding a Cell and the following node.
 */
package taken;

public class ListNode {
	public Cell entry;
	public ListNode next = null;

	public ListNode(Cell entryP) {
		entry = entryP;
	}
}
