/*
 * Evaluates one quality rule against the statistics gathered in a QaEntity, and renders the rule
 * as HTML labels. compare reads one statistic from the entity, chosen by valueType, and tests it
 * against value using the operator chosen by mathType. Operators 6 and 7 measure relative change
 * from a previous reading. Operators 8 to 13 divide by a statistic read from a second entity,
 * looked up in qaData under the constrain id. A code added to a compare switch shows no label in
 * toHtml unless it is added there as well.
 */
package com.evvavia.bots.qa;

import java.util.HashMap;

public class QaComparator
{
    protected int valueType;
    protected int mathType;
    /**
     * Key into the qaData map passed to compare. Only operators 8 to 13 read it, and toHtml prints
     * it only when it is positive.
     */
    private int constrain;
    /**
     * Selects which statistic of the constrain's entity becomes the divisor, using the same 0 to 5
     * codes as valueType.
     */
    private int comparatorValueType;
    /**
     * Code that compare returns when the rule holds; toHtml names -1 as Error and 0 as Warning.
     */
    protected int report;
    protected double value;

    public QaComparator(
        int valueType, int mathType, int constrain, int comparatorValueType, int report, double value)
    {
        this.valueType = valueType;
        this.mathType  = mathType;
        this.constrain = constrain;
        this.comparatorValueType = comparatorValueType;
        this.report = report;
        this.value = value;
    }

    /**
     * Returns report when the rule is satisfied and 1 otherwise. When valueType is outside 0-5, or
     * the entity has no minimum, maximum or average, nd stays null and every math type counts as
     * satisfied.
     */
    public int compare(QaEntity entity, Double previous, HashMap<Integer, QaEntity> qaData)
    {
        Double nd = null;
        boolean satisfied = false;
        switch(valueType)
        {
            case 0: nd = (double) entity.getTotal(); break;
            case 1: nd = (double) entity.getNulls(); break;
            case 2: nd = (double) entity.getNotNulls(); break;
            case 3: nd = entity.min; break;
            case 4: nd = entity.max; break;
            case 5: nd = entity.avg; break;
        }
        // math types from 8 on compare the ratio to the constrain's value
        Double bd = null;
        // Only the ratio operators touch qaData; for every other operator the map is never read.
        if(mathType >= 8)
            bd = getConstrainComparatorValue(qaData);
        switch(mathType)
        {
            case 0: satisfied = nd == null ? true : nd.doubleValue() < value; break;
            case 1: satisfied = nd == null ? true : nd.doubleValue() <= value; break;
            case 2: satisfied = nd == null ? true : nd.doubleValue() > value; break;
            case 3: satisfied = nd == null ? true : nd.doubleValue() >= value; break;
            // Exact double equality with no tolerance, which matters most for the computed
            // average.
            case 4: satisfied = nd == null ? true : nd.doubleValue() == value; break;
            case 5: satisfied = nd == null ? true : nd.doubleValue() != value; break;
            // Passes only when the statistic did not fall and grew by less than value as a
            // fraction of previous. Example: previous 100, current 105 and value 0.1 give 5 / 100
            // = 0.05, which passes. A null or non-positive previous fails.
            case 6:
                satisfied = nd == null 
                         || (previous != null && previous > 0 
                         && nd >= previous && ((nd - previous.doubleValue()) / previous) < value);
                break;
            // Mirror of case 6: passes only when the statistic did not rise and dropped by more
            // than value. Example: previous 100, current 80 and value 0.1 give 20 / 100 = 0.2 >
            // 0.1, which passes.
            case 7:
                satisfied  = nd == null
                         || (previous != null && previous > 0
                         && nd <= previous && ((previous - nd.doubleValue()) / previous) > value);
                break;
            // Ratio cases fail when the divisor is null. A divisor of 0 gives Infinity, or NaN
            // when nd is also 0, and NaN fails every comparison except !=. Example: nd 30, bd 200
            // and value 0.2 give 0.15 < 0.2, which passes.
            case 8:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue() < value; break;
            case 9:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue() <= value; break;
            case 10:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue() > value; break;
            case 11:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue() >= value; break;
            case 12:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue() == value; break;
            case 13:
                satisfied = nd == null ? true : bd == null ? false : nd.doubleValue() / bd.doubleValue()  != value; break;
        }
        return satisfied ? report : 1;
    }

    // value of the referenced constrain's entity, or null if it has no entity
    protected Double getConstrainComparatorValue(HashMap<Integer, QaEntity> qaData)
    {
        // Also returns null when comparatorValueType is outside 0 to 5, or when the chosen
        // minimum, maximum or average was never set.
        Double bd = null;
        QaEntity qe = qaData.get(this.constrain);
        if(qe == null) return bd;
        switch(comparatorValueType)
        {
            case 0: bd = (double) qe.getTotal(); break;
            case 1: bd = (double) qe.getNulls(); break;
            case 2: bd = (double) qe.getNotNulls(); break;
            case 3: bd = qe.min; break;
            case 4: bd = qe.max; break;
            case 5: bd = qe.avg; break;
        }
        return bd;
    }

    public int getValueType() { return valueType; }

    public int getMathType() { return mathType; }

    public int getConstrain() { return constrain; }

    public int getComparatorValueType() { return comparatorValueType; }

    /**
     * An unknown code leaves its label with nothing after it. Value is printed in Java's default
     * double form, such as 1.0 or 1.0E-4.
     */
    public String toHtml()
    {
        StringBuilder sb = new StringBuilder("<label>Value Type: </label>");
        switch(valueType)
        {
            case 0: sb=sb.append("Total"); break;
            case 1: sb=sb.append("Nulls"); break;
            case 2: sb=sb.append("Not Nulls"); break;
            case 3: sb=sb.append("Minimum"); break;
            case 4: sb=sb.append("Maximum"); break;
            case 5: sb=sb.append("Average"); break;
        }
        sb = sb.append("<label style=\"margin-left: 8px\">Math Type: </label>");
        switch(mathType)
        {
            case 0: sb=sb.append("&lt;"); break;
            case 1: sb=sb.append("&le;"); break;
            case 2: sb=sb.append("&gt;"); break;
            case 3: sb=sb.append("&ge;"); break;
            case 4: sb=sb.append("=="); break;
            case 5: sb=sb.append("!="); break;
            case 6: sb=sb.append("Increase"); break;
            case 7: sb=sb.append("Descrease"); break;
            case 8: sb=sb.append("&lt;%"); break;
            case 9: sb=sb.append("&le;%"); break;
            case 10: sb=sb.append("&gt;%"); break;
            case 11: sb=sb.append("&ge;%"); break;
            case 12: sb=sb.append("==%"); break;
            case 13: sb=sb.append("!=%"); break;
        }
        // Id 0 or below is treated here as no constrain, so the constrain and comparator labels
        // are left out.
        if(constrain > 0)
        {
            sb = sb.append("<label style=\"margin-left: 8px\">Constrain Id: </label>").append(constrain)
                .append("<label style=\"margin-left: 8px\">Constrain Comparator Value Type: </label>");
            switch(comparatorValueType)
            {
                case 0: sb=sb.append("Total"); break;
                case 1: sb=sb.append("Nulls"); break;
                case 2: sb=sb.append("Not Nulls"); break;
                case 3: sb=sb.append("Minimum"); break;
                case 4: sb=sb.append("Maximum"); break;
                case 5: sb=sb.append("Average"); break;
            }
        }
        sb = sb.append("<label style=\"margin-left: 8px\">Report Type: </label>");
        // Any other report code, including 1, prints no name.
        switch(report)
        {
            case -1: sb=sb.append("Error"); break;
            case 0: sb=sb.append("Warning"); break;
        }
        sb = sb.append("<label style=\"margin-left: 8px\">Value: </label>").append(value);
        return sb.toString();
    }
}
