/*
 * Lazily created, synchronized singleton that saves the first page seen for each stage-and-level
 * pair into a dump folder under BotBase.currentPath. Constructing it creates that folder or
 * empties it, and builds a file-name prefix from the run's bot, job, task and run ids.
 */
package com.evvavia.bots.base;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;

import org.apache.commons.io.FileUtils;

public class BotDumpPage
{
    private final File path;
    private final String filebase;
    private final ArrayList<String> dumped;
    
    private static BotDumpPage instance;

    private BotDumpPage()
    {
        filebase = BotRunEntity.getInstance().getBotId() + "-" + BotRunEntity.getInstance().getJobId() + "-" + BotRunEntity.getInstance().getTaskId() + "-" + BotRunEntity.getInstance().getRunId() + "-";
        dumped = new ArrayList<>();
        path = new File(BotBase.currentPath, "dump/");
        if (!path.exists())
        {
            path.mkdir();
        }
        else
        {
            // Deletes each entry already in the folder before any dump is written.
            for (File file : path.listFiles())
            {
                file.delete();
            }
        }
    }

    public static synchronized BotDumpPage getInstance()
    {
        if (instance == null)
        {
            instance = new BotDumpPage();
        }
        return instance;
    }
    
    public synchronized void dump(int stage, int level, String url, String page)
    {
        String sl = stage + "-" + level;
        // dumped stays sorted because each new key is inserted at binarySearch's insertion point
        // (index -3 means position 2); a key already present skips the write.
        int index = Collections.binarySearch(dumped, sl);
        if (index < 0)
        {
            dumped.add(-(index + 1), sl);
            File file = new File(path, filebase + sl + ".dmp");
            try
            {
                FileUtils.writeStringToFile(file, url + "\r\n" + page, "UTF-8");
            }
            catch (IOException ex)
            {
                BotBase.logger.warn("Bot Dump Page Failed: " + ex.getMessage());
            }
        }
    }
}
