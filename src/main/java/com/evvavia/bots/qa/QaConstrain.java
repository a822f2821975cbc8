package com.evvavia.bots.qa;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;

public class QaConstrain
{
    protected String column;
    protected Integer type;
    /**
     * Other column names: satisfyRelation reads only the first one, while satisfyMulti reads them
     * all.
     */
    protected ArrayList<String> columns;
    protected Integer mathType;
    protected Double value;
    /**
     * Condition and result are ids of two other checks in the constrains map; a type 4 check
     * passes only when both pass.
     */
    protected Integer condition;
    protected Integer result;

    public QaConstrain(String column, Integer type, ArrayList<String> columns, Integer mathType, 
        Double value, Integer condition, Integer result)
    {
        this.column = column;
        this.type = type;
        this.columns = columns;
        this.mathType = mathType;
        this.value = value;
        this.condition = condition;
        this.result = result;
    }

    public String getColumn() { return column; }

    public Integer getType() { return type; }

    public ArrayList<String> getColumns() { return columns; }

    public Integer getMathType() { return mathType; }

    public Double getValue() { return value; }

    public Integer getCondition() { return condition; }

    public Integer getResult() { return result; }

    /**
     * Type is unboxed here, so a null type throws NullPointerException.
     */
    public boolean isGroup() { return type.intValue() == 5; }

    public boolean satisfy(HashMap<Integer, QaConstrain> constrains, HashMap<String, Object> row)
    {
        boolean satisfied = false;
        // Switching on a null type throws NullPointerException; types outside 0 to 5 fail.
        switch(type)
        {
            case 0: satisfied = true; break;
            case 1: satisfied = satisfySingle(row); break;
            case 2: satisfied = satisfyRelation(row); break;
            case 3: satisfied = satisfyMulti(row); break;
            case 4: satisfied = satisfyCondition(constrains, row); break;
            case 5: satisfied = true; break;
        }
        return satisfied;
    }

    protected boolean satisfySingle(HashMap<String, Object> row)
    {
        boolean satisfied = false;
        // Strings compare by length, Dates by epoch milliseconds and Booleans as 1 or 0. Any other
        // class gives null, which fails operators 2 to 7. Example: "abc" with operator 2 and value
        // 2.0 passes, since 3 > 2.
        Double d = toDouble(row.get(column));
        switch(mathType)
        {
            // Operators 0 and 1 test the raw cell, so a value of an unconverted class still counts
            // as present.
            case 0: satisfied = row.get(column) == null; break;
            case 1: satisfied = row.get(column) != null; break;
            case 2 : satisfied = d != null && value != null && d.compareTo(value) > 0; break;
            case 3 : satisfied = d != null && value != null && d.compareTo(value) >= 0; break;
            case 4 : satisfied = d != null && value != null && d.compareTo(value) < 0; break;
            case 5 : satisfied = d != null && value != null && d.compareTo(value) <= 0; break;
            // Double.equals treats NaN as equal to NaN and 0.0 as unequal to -0.0, unlike ==.
            case 6 : satisfied = d != null && value != null && d.equals(value); break;
            case 7 : satisfied = d != null && value != null && !d.equals(value); break;
        }
        return satisfied;
    }

    protected boolean satisfyRelation(HashMap<String, Object> row)
    {
        boolean satisfied = false;
        Double d1 = toDouble(row.get(column));
        // Requires at least one entry in columns, or get(0) throws IndexOutOfBoundsException.
        Double d2 = toDouble(row.get(columns.get(0)));
        switch(mathType)
        {
            // Operators 2 and 4 need both cells numeric. For 3, 5 and 6, two null cells count as
            // equal; for 7, exactly one null cell counts as unequal. Example: d1 null and d2 4.0
            // fail 3, 5 and 6 but pass 7.
            case 2: 
                satisfied = d1 != null && d2 != null && d1 > d2; break;
            case 3: 
                satisfied = (d1 == null && d2 == null) || (d1 != null && d2 != null && d1 >= d2); break;
            case 4: 
                satisfied = d1 != null && d2 != null && d1 < d2; break;
            case 5: 
                satisfied = d1 == null && d2 == null || (d1 != null && d2 != null && d1 <= d2); break;
            case 6: 
                satisfied = d1 == null && d2 == null || (d1 != null && d2 != null && d1.doubleValue() == d2.doubleValue()); break;
            case 7: 
                satisfied = (d1 == null && d2 != null) || (d1 != null && d2 == null) || (d1 != null && d2 != null && d1.doubleValue() != d2.doubleValue()); 
                break;
        }
        return satisfied;
    }

    protected boolean satisfyMulti(HashMap<String, Object> row)
    {
        boolean satisfied = mathType.intValue() == 10
                         || mathType.intValue() == 11;
        // Operators outside 10 to 13 leave satisfied false.
        switch(mathType)
        {
            // Operators 10 and 11 require every cell, column included, to be null or to be
            // non-null; 12 and 13 need just one such cell. Example: column null with columns a = 1
            // and b = 2 fails 10 and 11 but passes 12 and 13. With columns empty, only column is
            // tested.
            case 10:
                satisfied = row.get(column) == null;
                for(String clm : columns) satisfied = satisfied && row.get(clm) == null;
                break;
            case 11:
                satisfied = row.get(column) != null;
                for(String clm : columns) satisfied = satisfied && row.get(clm) != null;
                break;
            case 12:
                satisfied = row.get(column) == null;
                for(String clm : columns) satisfied = satisfied || row.get(clm) == null;
                break;
            case 13:
                satisfied = row.get(column) != null;
                for(String clm : columns) satisfied = satisfied || row.get(clm) != null;
                break;
        }
        return satisfied;
    }

    protected boolean satisfyCondition(HashMap<Integer, QaConstrain> constrains, HashMap<String, Object> row)
    {
        // The && skips the result check when the condition fails. An id missing from the map makes
        // get return null and throws NullPointerException.
        return constrains.get(condition).satisfy(constrains, row) && constrains.get(result).satisfy(constrains, row);
    }

    protected Double toDouble(Object obj)
    {
        Double d = null;
        // Mirrors the conversion in QaEntity.count, so row checks and collected statistics read a
        // cell the same way; null and other classes give null.
        if(obj instanceof String)
            d = (double) ((String)obj).length();
        else if(obj instanceof Integer)
            d = ((Integer)obj).doubleValue();
        else if(obj instanceof Long)
            d = ((Long)obj).doubleValue();
        else if(obj instanceof Float)
            d = ((Float)obj).doubleValue();
        else if(obj instanceof Double)
            d = (Double)obj;
        else if(obj instanceof Date)
            d = (double) ((Date)obj).getTime();
        else if(obj instanceof Boolean)
            d = ((Boolean)obj) ? 1.0d : 0.0d;
        return d;
    }

    public String toHtml()
    {
        StringBuilder sb = new StringBuilder("<label style=\"margin-left: 8px\">Column: </label>");
        sb = sb.append(column);
        sb = sb.append("<label style=\"margin-left: 8px\">Type: </label>");
        switch(type)
        {
            case 0: sb=sb.append("None");  break;
            case 1: sb=sb.append("Single");  break;
            case 2: sb=sb.append("Relation");  break;
            case 3: sb=sb.append("Multi-Relation");  break;
            case 4: sb=sb.append("Condition");  break;
            case 5: sb=sb.append("Group");  break;
        }
        // Joins the non-empty names with commas and trims the trailing comma; if every name is
        // null or empty, the Columns label is left out.
        if(columns !=null && !columns.isEmpty())
        {
            StringBuilder s = new StringBuilder();
            for(String clm : columns)
                if(clm!= null && !clm.isEmpty())
                    s = s.append(clm).append(",");
            if(s.length() > 1)
                sb = sb.append("<label style=\"margin-left: 8px\">Columns: </label>")
                    .append(s.substring(0, s.length()-1));
        } 
        if(mathType != null)
        {
            sb = sb.append("<label style=\"margin-left: 8px\">Math: </label>");
            switch(mathType)
            {
                case 0: sb=sb.append("IS NULL"); break;
                case 1: sb=sb.append("Is Not Null"); break;
                case 2 : sb=sb.append("&gt;"); break;
                case 3 : sb=sb.append("&ge;"); break;
                case 4 : sb=sb.append("&lt;"); break;
                case 5 : sb=sb.append("&le;"); break;
                case 6 : sb=sb.append("=="); break;
                case 7 : sb=sb.append("!="); break;
                case 10: sb=sb.append("All are nulls"); break;
                case 11: sb=sb.append("All are not nulls"); break;
                case 12: sb=sb.append("At least one is null"); break;
                case 13: sb=sb.append("At leat one is not null"); break;
                // No satisfy path tests codes 20 to 25; they match the per-key statistic codes
                // that QaGroup summarizes.
                case 20: sb=sb.append("Total"); break;
                case 21: sb=sb.append("Nulls"); break;
                case 22: sb=sb.append("Not Nulls"); break;
                case 23: sb=sb.append("Minimum"); break;
                case 24: sb=sb.append("Maximum"); break;
                case 25: sb=sb.append("Average"); break;
            }
        }
        if(value != null)
            sb = sb.append("<label style=\"margin-left: 8px\">Value: </label>").append(value);
        if(condition != null)
            sb = sb.append("<label style=\"margin-left: 8px\">Condition Id: </label>").append(condition);
        if(result != null)
            sb = sb.append("<label style=\"margin-left: 8px\">Result Id: </label>").append(result);
        return sb.toString();
    }
}
