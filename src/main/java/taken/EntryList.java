/*
 * A singly linked list of Cell entries built from ListNode links.
 */
package taken;

public class EntryList {
	ListNode head;

	/**
	 * Walks to the tail and links the new node after it, so entries keep insertion order and each
	 * add costs time in proportion to the list length.
	 */
	public void add(Cell entry) {
		ListNode newNode = new ListNode(entry);
		ListNode lastNode = null;
		ListNode curNode = null;

		if (head != null) {
			curNode = head;
			lastNode = curNode;

			while (curNode != null) {
				lastNode = curNode;
				curNode = curNode.next;
			}

			if (lastNode == curNode) {
				newNode.next = head;
				head = newNode;

			} else {
				newNode.next = lastNode.next;
				lastNode.next = newNode;
			}
		} else {
			head = newNode;
		}
	}

	public void clear() {
		ListNode nextNode;

		for (ListNode curNode = head; curNode != null; curNode = nextNode) {
			nextNode = curNode.next;
			curNode.entry = null;
			curNode.next = null;
		}

		if (head != null) {
			head.entry = null;
			head.next = null;
			head = null;
		}
	}
}
