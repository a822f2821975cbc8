/*
 * Holds an in-memory work queue of checklist entries in three collections: entries waiting per
 * stage, entries being crawled per stage, and one list of finished entries. addChecklist files
 * entries as waiting, getChecklistItem moves one into crawling, and doneChecklistItem or
 * removeChecklistItem takes it out again, with or without recording it as finished. Every list is
 * kept sorted by BotChecklistEntityComparable, so binarySearch both finds entries and gives
 * insertion points. Each method that reads or changes the collections locks on this object.
 */
package com.evvavia.bots.base;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Random;

public final class BotChecklist {
    /**
     * Waiting entries keyed by stage; a stage key is removed as soon as its list empties, so
     * containsKey means work remains for that stage.
     */
    private final HashMap<Integer, ArrayList<BotChecklistEntity>> checklist;
    /**
     * Entries handed out and not yet done, keyed by stage, with the same rule that empty lists are
     * removed.
     */
    private final HashMap<Integer, ArrayList<BotChecklistEntity>> crawlingList;
    /**
     * Finished entries from every stage in one sorted list; addChecklist ignores any entry found
     * here.
     */
    private final ArrayList<BotChecklistEntity> checkedList;
    
    private final Random random = new Random();
    
    private static BotChecklist instance;
    
    public BotChecklist() {
        initialize();
        
        checklist = new HashMap<>();
        crawlingList = new HashMap<>();
        checkedList = new ArrayList<>();
    }
    
    private void initialize() {
        if(instance == null) {
            instance = this;
        }
    }
    
    public static BotChecklist getInstance() {
        return instance;
    }
    
    public void addChecklist(ArrayList<BotChecklistEntity> checklist) {
        if(checklist == null) {
            return;
        }
        
        synchronized (this) {
            BotChecklistEntityComparable bcec = new BotChecklistEntityComparable();

            for(int i = 0; i < checklist.size(); i++) {
                BotChecklistEntity item = checklist.get(i);
                
                // Stages missing from the configured priority list are filed under -1.
                Integer stage = item.getStage();
                if(!BotConfig.getInstance().getStagePriority().contains(item.getStage())) {
                    stage = -1;
                }
                
                // check checked list
                if(Collections.binarySearch(checkedList, item, bcec) >= 0) {
                    continue;
                }

                // check crawling list
                int j = (crawlingList.containsKey(stage) ? Collections.binarySearch(crawlingList.get(stage), item, bcec) : -1);
                // If the entry is not being crawled, it goes into the waiting list at the
                // insertion point -(index + 1); for example, index -3 inserts at position 2. An
                // entry that is already waiting is skipped.
                if(j < 0) {
                    if(!this.checklist.containsKey(stage)) {
                        ArrayList<BotChecklistEntity> newChecklist = new ArrayList<>();
                        newChecklist.add(item);
                        
                        this.checklist.put(stage, newChecklist);
                    } else {
                        int index = Collections.binarySearch(this.checklist.get(stage), item, bcec);
                        if(index < 0) {
                            this.checklist.get(stage).add(-(index + 1), item);
                        }                   
                    }
                } else {
                    // If the entry is being crawled, it is first taken out of crawling. It is
                    // queued again only when the new entry has a higher retry count, for example
                    // old retry 1 and new retry 2; with an equal or lower count it ends up in
                    // neither list.
                    BotChecklistEntity itemOld = crawlingList.get(stage).remove(j);
                    if(crawlingList.get(stage).isEmpty()) {
                        crawlingList.remove(stage);
                    }
                    if(itemOld.getRetry() < item.getRetry()) {
                        if(!this.checklist.containsKey(stage)) {
                            ArrayList<BotChecklistEntity> newChecklist = new ArrayList<>();
                            newChecklist.add(item);
                            
                            this.checklist.put(stage, newChecklist);
                        } else {
                            int index = Collections.binarySearch(this.checklist.get(stage), item, bcec);
                            if(index < 0) {
                                this.checklist.get(stage).add(-(index + 1), item);
                            }                            
                        }
                    }
                }
            } // for            
        }
    }
    
    public BotChecklistEntity getChecklistItem() {
        BotChecklistEntity item = null;

        synchronized (this) {
            // Stages are tried in priority order. The first stage that has waiting entries gives
            // up one chosen at random, and that entry moves to crawling.
            for(int i = 0; i < BotConfig.getInstance().getStagePriority().size(); i++) {
                Integer stage = BotConfig.getInstance().getStagePriority().get(i);
                
                if(checklist.containsKey(stage)) {
                    int index = random.nextInt(checklist.get(stage).size());
                    item = checklist.get(stage).remove(index);
                    if (checklist.get(stage).isEmpty()) {
                        checklist.remove(stage);
                    }

                    if (!crawlingList.containsKey(stage)) {
                        ArrayList<BotChecklistEntity> newCrawlinglist = new ArrayList<>();
                        newCrawlinglist.add(item);

                        crawlingList.put(stage, newCrawlinglist);
                    } else {
                        index = Collections.binarySearch(crawlingList.get(stage), item, new BotChecklistEntityComparable());
                        if (index < 0) {
                            crawlingList.get(stage).add(-(index + 1), item);
                        }
                    }

                    break;
                } else if(crawlingList.containsKey(stage)) {
                    break;
                }
            }
        }

        return item;
    }
    
    public synchronized void doneChecklistItem(BotChecklistEntity item) {
        if(item == null) {
            return;
        }

        synchronized (this) {
            BotChecklistEntityComparable bcec = new BotChecklistEntityComparable();

            Integer stage = item.getStage();
            if(!BotConfig.getInstance().getStagePriority().contains(item.getStage())) {
                stage = -1;
            }

            int j = (crawlingList.containsKey(stage) ? Collections.binarySearch(crawlingList.get(stage), item, bcec) : -1);
            // Only an entry that is currently being crawled is recorded as finished; any other
            // entry is ignored.
            if (j >= 0) {
                crawlingList.get(stage).remove(j);
                if(crawlingList.get(stage).isEmpty()) {
                    crawlingList.remove(stage);
                }

                int index = Collections.binarySearch(checkedList, item, bcec);
                if (index < 0) {
                    checkedList.add(-(index + 1), item);
                }
            }
        }
    }
    
    public synchronized void removeChecklistItem(BotChecklistEntity item) {
        if(item == null) {
            return;
        }

        synchronized (this) {
            Integer stage = item.getStage();
            if(!BotConfig.getInstance().getStagePriority().contains(item.getStage())) {
                stage = -1;
            }

            int j = (crawlingList.containsKey(stage) ? Collections.binarySearch(crawlingList.get(stage), item, new BotChecklistEntityComparable()) : -1);
            // Drops the entry from crawling without adding it to the finished list, so a later
            // addChecklist can queue it again.
            if (j >= 0) {
                crawlingList.get(stage).remove(j);
                if(crawlingList.get(stage).isEmpty()) {
                    crawlingList.remove(stage);
                }
            }
        }
    }
    
    public boolean isFinished() {
        synchronized (this) {
            // Finished entries do not count; the work is done once nothing is waiting or being
            // crawled.
            return checklist.isEmpty() && crawlingList.isEmpty();
        }
    }
}
