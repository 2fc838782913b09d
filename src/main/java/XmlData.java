/**
 * Walks the top-level elements of an XML string, one per getNextElement() call. element is the
 * element name without any "prefix:", and elementValue its raw content: nested XML stays as text,
 * so new XmlData(elementValue) walks the children. A leaf value (no '<' inside) has its entities
 * (&lt; &gt; &amp; &quot; &apos;) replaced. <X/> and <X></X> give "". Text between elements,
 * processing instructions and comments are skipped.
 */
public class XmlData
{
    public String element;
    public String elementValue;

    private String xml;
    private int position;

    public XmlData(String xml)
    {
        this.xml = (xml == null) ? "" : xml;
        position = 0;
    }

    /**
     * Moves to the next top-level element. Returns false, leaving element and elementValue null,
     * when none is left or the rest is not well formed.
     */
    public boolean getNextElement()
    {
        element = null;
        elementValue = null;

        int start = nextTag(position);

        if (start < 0)
        {
            position = xml.length();
            return(false);
        }

        int tagEnd = xml.indexOf('>', start);
        String tag = xml.substring(start + 1, tagEnd);

        // a closing tag at the top level means the text is not well formed
        if (tag.startsWith("/"))
        {
            position = xml.length();
            return(false);
        }

        String name = tagName(tag);
        element = name.substring(name.indexOf(':') + 1);

        if (tag.endsWith("/"))
        {
            elementValue = "";
            position = tagEnd + 1;
            return(true);
        }

        // find the closing tag of the same name at depth 0
        int depth = 1;
        int scan = tagEnd + 1;

        while (true)
        {
            int open = nextTag(scan);

            if (open < 0)
            {
                // no closing tag: the rest of the text is the value
                elementValue = xml.substring(tagEnd + 1);
                position = xml.length();
                break;
            }

            int close = xml.indexOf('>', open);
            String inner = xml.substring(open + 1, close);

            if (inner.startsWith("/"))
            {
                if (tagName(inner.substring(1)).equals(name) && (--depth == 0))
                {
                    elementValue = xml.substring(tagEnd + 1, open);
                    position = close + 1;
                    break;
                }
            }
            else if ((!inner.endsWith("/")) && tagName(inner).equals(name))
            {
                depth++;
            }
            scan = close + 1;
        }

        if (elementValue.indexOf('<') < 0)
        {
            elementValue = unescape(elementValue);
        }
        return(true);
    }

    /**
     * Returns the index of the next '<' that starts an element tag at or after from, skipping
     * comments and processing instructions, or -1.
     */
    private int nextTag(int from)
    {
        int start = xml.indexOf('<', from);

        while (start >= 0)
        {
            int end;

            if (xml.startsWith("<!--", start))
            {
                end = xml.indexOf("-->", start);
                end = (end < 0) ? -1 : end + 2;
            }
            else if (xml.startsWith("<?", start) || xml.startsWith("<!", start))
            {
                end = xml.indexOf('>', start);
            }
            else
            {
                return((xml.indexOf('>', start) < 0) ? -1 : start);
            }

            if (end < 0)
            {
                return(-1);
            }
            start = xml.indexOf('<', end + 1);
        }
        return(-1);
    }

    // the qualified name of a tag, without attributes or a trailing '/'
    private static String tagName(String tag)
    {
        int end = 0;

        while ((end < tag.length()) && (!Character.isWhitespace(tag.charAt(end))) && (tag.charAt(end) != '/'))
        {
            end++;
        }
        return(tag.substring(0, end));
    }

    private static String unescape(String text)
    {
        if (text.indexOf('&') < 0)
        {
            return(text);
        }
        return(text.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
                   .replace("&apos;", "'").replace("&amp;", "&"));
    }
}
