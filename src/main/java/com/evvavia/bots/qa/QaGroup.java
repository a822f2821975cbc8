package com.evvavia.bots.qa;

import java.util.HashMap;

public class QaGroup extends QaEntity
{
    protected HashMap<Object, QaEntity> group = new HashMap<>();
    protected int type;

    public QaGroup(int type) { super(); this.type=type;}

    public void count(Object key, Object value)
    {
        // Rows with a null key are dropped.
        if(key == null) return;
        if(group.containsKey(key))
            group.get(key).count(value);
        else
        {
            QaEntity qa = new QaEntity();
            qa.count(value);
            group.put(key, qa);
        }
    }

    @Override
    public void summarize()
    {
        // Summarizes one statistic per key, chosen by type. Example: type 20 with keys of 3 and 5
        // rows gives total 2, min 3, max 5, avg 4. A key with no minimum, maximum or average counts
        // as a null; with no numeric value at all, min, max and avg stay null.
        QaEntity summary = new QaEntity();
        for(Object key : group.keySet())
        {
            QaEntity entity = group.get(key);
            switch(type)
            {
                case 20: 
                    summary.count(entity.getTotal());
                    break;
                case 21:
                    summary.count(entity.getNulls());
                    break;
                case 22:
                    summary.count(entity.getNotNulls());
                    break;
                case 23:
                    summary.count(entity.min);
                    break;
                case 24:
                    summary.count(entity.max);
                    break;
                case 25:
                    summary.count(entity.avg);
                    break;
            }
        }
        // Replaces this group's own statistics with the per-key summary.
        total = summary.getTotal();
        nulls = summary.getNulls();
        notnulls = summary.getNotNulls();
        min = summary.min;
        max = summary.max;
        avg = summary.avg;
    }
}
