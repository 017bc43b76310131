/*
 * Keeps one last-in-first-out stack of VoiceData for the whole class, since every member is
 * static. push adds a node at the head of a singly linked list, pop removes the head, and clear
 * pops until isEmpty is true.
 */
package oracle.apps.crm.mobile.ui.bean.voice;

/**
 * To handle Stack
 **/
class VoiceStack<T> {
    private static final LinkedList<VoiceData> linkedList = new LinkedList<VoiceData>();
    
    public static void push(VoiceData data) {
        linkedList.addFirst(data);
    }
    public static VoiceData pop() {
        return linkedList.removeFirst();
    }
    public static boolean isEmpty() {
        return linkedList.isEmpty();
    }

    public static void clear() {
        while(!isEmpty()) {
          pop();
        }
    }

    
   /*** Class for the LinkedList, parameterized for data type(anything) ***/
   static class LinkedList<T> {
        // Each node holds data and a link to the next node.
        private static class TextNode<T> {
        private final T data;
        private TextNode<T> next;
        public TextNode( T data) {
          this.data = data;
        }
      } // end: Node class
      private TextNode<T> first = null;
      public void addFirst(T data) {
        TextNode<T> newFirst = new TextNode<T>( data);
        // The new node links to the old head before becoming the head, so the first push leaves
        // next null, which ends the chain for isEmpty.
        newFirst.next = this.first;
        this.first = newFirst;
      }
      public T removeFirst() {
            // Callers must check isEmpty first, because an empty list has no head node to read.
            TextNode<T> oldFirst = this.first;
            this.first = first.next;
          return oldFirst.data;
        }
      public boolean isEmpty() {
          return this.first == null;
      }
   }


}
