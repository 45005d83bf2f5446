/*
 * Small helpers over Object arrays and ArrayLists; RemoveNulls builds its result through
 * ArrayListToArray.
 */
package com.galneno.controls.statics;

import java.util.ArrayList;

public class Arrays
{
    public static Object[] ArrayListToArray(ArrayList<?> arrayList)
    {
        // A null list yields null, not an empty array.
        Object[] result = null;

        if (arrayList != null)
        {
            result = arrayList.toArray();
        }

        return result;
    }

    public static Object[] RemoveNulls(Object[] target)
    {
        // A null or empty input is returned as the same reference. Otherwise a new Object[] is
        // built, so {a, null, b} gives {a, b}, and the element type becomes Object even for a
        // String[] input.
        Object[] result = target;

        if (target != null && target.length != 0)
        {
            ArrayList<Object> arrayList = new ArrayList<>();

            for (Object item : target)
            {
                if (item != null)
                {
                    arrayList.add(item);
                }
            }

            result = ArrayListToArray(arrayList);
        }

        return result;
    }

    public static int IndexOf(Object[] target, Object object)
    {
        // Matches by reference identity rather than equals and returns the first index. Two equal
        // but distinct strings do not match, and -1 means no match or a null or empty array.
        int result = -1;

        if (target != null && target.length > 0)
        {
            for (int i = 0; i < target.length; i++)
            {
                if (target[i] == null && object == null)
                {
                    result = i;
                    break;
                }
                else if (target[i] == object)
                {
                    result = i;
                    break;
                }
            }
        }

        return result;
    }
}
