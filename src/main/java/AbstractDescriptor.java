import java.lang.reflect.Field;

/**
 * Base of the descriptors built from reply XML. A subclass keeps its fields public and lists them
 * in a lookUp array of pairs {element name, field name}, as MemberDescriptor.fieldNameLookUp does.
 */
public class AbstractDescriptor implements Cloneable
{
    /**
     * A shallow copy: the copy shares the field values (strings and numbers need no more).
     */
    public Object clone()
    {
        try
        {
            return(super.clone());
        }
        catch (CloneNotSupportedException e)
        {
            return(null);
        }
    }

    /**
     * Sets the public field paired with element in lookUp to elementValue. String, int and long
     * fields are supported; numbers must be decimal text. Elements not in lookUp are ignored.
     */
    protected void parseElement(String[] lookUp, String element, String elementValue)
    {
        for (int i = 0; i + 1 < lookUp.length; i += 2)
        {
            if (lookUp[i].equals(element))
            {
                try
                {
                    Field field = getClass().getField(lookUp[i + 1]);

                    if (field.getType() == int.class)
                    {
                        field.setInt(this, Integer.parseInt(elementValue.trim()));
                    }
                    else if (field.getType() == long.class)
                    {
                        field.setLong(this, Long.parseLong(elementValue.trim()));
                    }
                    else
                    {
                        field.set(this, elementValue);
                    }
                }
                catch (NoSuchFieldException | IllegalAccessException e)
                {
                    ErrorLog.put(e, "No public field " + lookUp[i + 1] + " in " + getClass().getName());
                }
                return;
            }
        }
    }

    /**
     * Returns the value of the public field fieldName, or null when there is none.
     */
    public Object getValue(String fieldName)
    {
        try
        {
            return(getClass().getField(fieldName).get(this));
        }
        catch (NoSuchFieldException | IllegalAccessException e)
        {
            ErrorLog.put(e, "No public field " + fieldName + " in " + getClass().getName());
            return(null);
        }
    }

    /**
     * Compares fieldName of this descriptor with that of other: as numbers when both values are
     * decimal integers, otherwise as strings. Negative, zero or positive as for compareTo.
     */
    public int compareFields(String fieldName, AbstractDescriptor other)
    {
        String value = String.valueOf(getValue(fieldName)).trim();
        String otherValue = String.valueOf(other.getValue(fieldName)).trim();

        try
        {
            return(Long.compare(Long.parseLong(value), Long.parseLong(otherValue)));
        }
        catch (NumberFormatException e)
        {
            return(value.compareTo(otherValue));
        }
    }
}
