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
        // rows gives total 2, min 3, max 5, avg 4. There must be at least one key and type must be
        // 20-25, otherwise summary.getMin() throws.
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
                    summary.count(entity.getMin());
                    break;
                case 24:
                    summary.count(entity.getMax());
                    break;
                case 25:
                    summary.count(entity.getAvg());
                    break;
            }
        }
        // Replaces this group's own statistics with the per-key summary.
        total = summary.getTotal();
        nulls = summary.getNulls();
        notnulls = summary.getNotNulls();
        min = summary.getMin();
        max = summary.getMax();
        avg = summary.getAvg();
    }
}
