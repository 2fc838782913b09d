/*
 * Caps the field's contents with a document that trims each insertion to the characters still
 * free, so typing or pasting past maxLength drops the excess.
 */
import javax.swing.JTextField;
import javax.swing.text.AttributeSet;
import javax.swing.text.BadLocationException;
import javax.swing.text.PlainDocument;

/**
 * A text field that takes at most maxLength characters; typing or pasting past it is cut off.
 */
public class LengthTextField extends JTextField
{
    public LengthTextField(String text, int columns, int maxLength)
    {
        super(new LengthDocument(maxLength), text, columns);
    }

    private static class LengthDocument extends PlainDocument
    {
        private final int maxLength;

        LengthDocument(int maxLength)
        {
            this.maxLength = maxLength;
        }

        public void insertString(int offset, String text, AttributeSet attributes) throws BadLocationException
        {
            if (text == null)
            {
                return;
            }
            // Room left before the cap: with maxLength 10 and 8 characters present, room is 2, so
            // pasting "abcde" inserts only "ab".
            int room = maxLength - getLength();

            // The field is already full, so the insertion is dropped without an error.
            if (room <= 0)
            {
                return;
            }
            super.insertString(offset, (text.length() > room) ? text.substring(0, room) : text, attributes);
        }
    }
}
