/*
 * Accumulates statistics for one stream of values: how many were counted, how many were null or
 * non-null, and the minimum, maximum and running mean of each non-null value's numeric form. count
 * updates the counters through increase first and only then passes the number to add. Add reads
 * notnulls, so those two steps must stay in that order.
 */
package com.evvavia.bots.qa;

import java.util.Date;

public class QaEntity
{
    protected int total = 0;
    protected int notnulls = 0;
    protected int nulls = 0;
    protected Double min = null;
    protected Double max = null;
    protected Double avg = null;

    /**
     * Does nothing here; QaGroup overrides it to fill these fields from its per-key entities.
     */
    public void summarize() { }

    // returns whether the value is not null
    public boolean increase(Object value)
    {
        ++total;
        if(value != null) ++notnulls;
        else ++nulls;
        return value != null;
    }

    protected void add(double number)
    {
        // The first number sets all three, so the else-if below can skip the max test whenever a
        // number lowers min.
        if(min == null) min = number;
        if(max == null) max = number;
        if(avg == null) avg = number;
        else
        {
            if(number < min) min = number;
            else if(number > max) max = number;
            // Notnulls already includes this value, so this is the incremental mean. Example:
            // values 2 then 4 give 2 + (4 - 2) / 2 = 3.
            avg = avg + (number - avg) / notnulls;
        }
    }

    public void count(Object value)
    {
        if(increase(value))
        {
            if(value instanceof String)
                add(((String)value).length());
            else if (value instanceof Integer)
                add(((Integer)value).doubleValue());
            else if (value instanceof Long)
                add(((Long)value).doubleValue());
            else if (value instanceof Float)
                add(((Float)value).doubleValue());
            else if (value instanceof Double)
                add(((Double)value).doubleValue());
            else if(value instanceof Boolean)
                add(((Boolean)value) ? 1.0d : 0.0d);
            else if(value instanceof Date)
                add(((Date)value).getTime());
        }
    }

    public int getTotal() { return total; }

    public int getNulls() { return nulls; }

    public int getNotNulls() { return notnulls; }

    /**
     * These three getters throw NullPointerException on unboxing until a numeric value has been
     * counted.
     */
    public double getMin() { return min; }

    public double getMax() { return max; }

    public double getAvg() { return avg; }

    /**
     * Uses the same codes as QaComparator value types. Unknown codes give 0.0; a missing minimum,
     * maximum or average gives null.
     */
    public Double getValue(int type)
    {
        Double result = 0.0d;
        switch(type)
        {
            case 0: result = (double) total; break;
            case 1: result = (double) nulls; break;
            case 2: result = (double) notnulls; break;
            case 3: result = min; break;
            case 4: result = max; break;
            case 5: result = avg; break;
        }
        return result;
    }
}
