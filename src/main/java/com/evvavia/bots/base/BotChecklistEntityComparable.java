/*
 * Orders checklist entries by the natural string order of their identity, matching their
 * identity-only equality.
 */
package com.evvavia.bots.base;

import java.util.Comparator;

public final class BotChecklistEntityComparable implements Comparator<BotChecklistEntity>
{
    @Override
    public int compare(BotChecklistEntity o1, BotChecklistEntity o2)
    {
        return o1.getIdentity().compareTo(o2.getIdentity());
    }
}
