/*
 * Turns a stream of data rows into per-constraint QA tallies, scores each tally against its
 * comparators and the previously stored values, saves the outcome, and returns an HTML report. The
 * constructor loads comparators and constraints through BotDao and indexes constraint ids by the
 * column each constraint watches. read routes every matching row value into a tally kept per
 * constraint id, and analyze then summarizes those tallies, compares, persists and renders. All
 * rows should pass through read before analyze, because analyze summarizes whatever has been
 * counted so far. The first instance built is also kept for getInstance.
 */
package com.evvavia.bots.qa;

import com.evvavia.bots.base.BotDao;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;

/**
 * Collects QA statistics from data rows, compares them against the configured comparators and previous runs,
 * and renders an HTML report highlighting warnings and errors.
 * @see com.evvavia.bots.qa.QaConstrain
 * @see com.evvavia.bots.qa.QaComparator
 */
public class QaStatistic {

  /**
   * Comparators grouped by constraint id; one id can carry several comparators, each producing its
   * own result key.
   */
  protected HashMap<Integer, ArrayList<QaComparator>> comparators;
  /**
   * Reverse index from a row column name to the ids of the constraints whose column it is, so read
   * skips unwatched columns quickly.
   */
  protected HashMap<String, ArrayList<Integer>> maps;
  protected HashMap<Integer, QaConstrain> constrains;
  /**
   * Running tallies by constraint id, created lazily when a row first touches that constraint.
   */
  protected HashMap<Integer, QaEntity> qaData;
  protected static QaStatistic instance;

  public QaStatistic() throws
          ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, InterruptedException {
    // Registration happens before any field is filled or anything is loaded.
    this.initialize();
    comparators = new HashMap<>();
    maps = new HashMap<>();
    constrains = new HashMap<>();
    qaData = new HashMap<>();
    BotDao.getInstance().qaReadComparators(comparators);
    BotDao.getInstance().qaReadConstrains(constrains);
    // With no comparators the index stays empty, so read returns immediately and analyze returns
    // its fixed message.
    if (comparators.isEmpty()) {
      return;
    }
    for (Integer cid : this.comparators.keySet()) {
      // Every comparator id is looked up as a constraint id, and that constraint's column decides
      // where it is indexed.
      QaConstrain cns = constrains.get(cid);
      if (maps.containsKey(cns.getColumn())) {
        maps.get(cns.getColumn()).add(cid);
      } else {
        ArrayList<Integer> cids = new ArrayList<>();
        cids.add(cid);
        maps.put(cns.getColumn(), cids);
      }
    }
  }

  /**
   * Only the first constructed object becomes the shared instance; later constructions leave it
   * untouched.
   */
  protected final void initialize() {
    if (QaStatistic.instance == null) {
      QaStatistic.instance = this;
    }
  }

  /**
   * Returns null until some QaStatistic has been constructed.
   */
  public static QaStatistic getInstance() {
    return instance;
  }

  public void read(HashMap<String, Object> row) {
    if (row == null || row.isEmpty() || this.maps.isEmpty()) {
      return;
    }
    for (String column : row.keySet()) {
      if (this.maps.containsKey(column)) {
        ArrayList<Integer> cids = maps.get(column);
        if (cids == null) {
          continue;
        }
        for (Integer cid : cids) {
          QaConstrain cns = constrains.get(cid);
          QaEntity qe;
          if (qaData.containsKey(cid)) {
            qe = qaData.get(cid);
          } else {
            // The tally type is fixed on the first matching row, since later rows reuse the stored
            // entity.
            if (cns.isGroup()) {
              qe = new QaGroup(cns.getMathType());
            } else {
              qe = new QaEntity();
            }
            qaData.put(cid, qe);
          }
          // Group constraints count the value paired with the value of their first listed column,
          // without calling satisfy; plain constraints count only rows that satisfy accepts.
          if (cns.isGroup()) {
            ((QaGroup) qe).count(row.get(column), row.get(cns.getColumns().get(0)));
          } else {
            if (cns.satisfy(this.constrains, row)) {
              qe.count(row.get(column));
            }
          }
        }
      }
    }
  }

  public String analyze() throws
          ClassNotFoundException, InstantiationException, IllegalAccessException, SQLException, InterruptedException {
    if (this.comparators.isEmpty()) {
      return "No QA data-comparators are configured.";
    }

    // Reads previous data
    HashMap<String, Double> preData = new HashMap<>();
    // Sorting the ids makes the Note sections appear in ascending id order.
    ArrayList<Integer> cids = new ArrayList<>(this.comparators.keySet());
    Collections.sort(cids);
    for (Integer cid : cids) {
      for (QaComparator cmp : this.comparators.get(cid)) {
        int vtid = cmp.getValueType();
        int mtid = cmp.getMathType();
        // Key layout is id padded to 3 digits, then value type and math type padded to 2, so id 7,
        // value type 1, math type 12 gives 007_01_12.
        String key = this.toIntCode(cid, 3) + "_" + this.toIntCode(vtid, 2) + "_" + this.toIntCode(mtid, 2);
        preData.put(key, null);
      }
    }
    // Every expected key is present with a null value when the map is passed in.
    BotDao.getInstance().qaReadPreviousData(preData);

    // Collects data
    HashMap<String, Double> data = new HashMap<>();
    HashMap<String, Integer> result = new HashMap<>();
    boolean isValid = true;
    boolean hasWarning = false;
    StringBuilder note = new StringBuilder().append("<h4>Note</h4>");
    for (Integer cid : cids) {
      QaEntity qe = qaData.get(cid);
      if (qe != null) {
        note = note.append("<label>Id: </label>").append(cid)
                .append(this.constrains.get(cid).toHtml())
                .append("<ul>");
        // Summarizing first lets getValue reflect every row counted.
        qe.summarize();
        for (QaComparator cmp : this.comparators.get(cid)) {
          int vtid = cmp.getValueType();
          int mtid = cmp.getMathType();
          String key = this.toIntCode(cid, 3) + "_" + this.toIntCode(vtid, 2) + "_" + this.toIntCode(mtid, 2);
          Double d = qe.getValue(vtid);
          data.put(key, d);
          int flag = cmp.compare(qe, preData.get(key), qaData);
          note = note.append("<li");
          // A flag of 1 leaves the item unstyled, -1 marks the run invalid in red, and 0 records a
          // warning in yellow.
          if (flag != 1) {
            note = note.append(" style=\"color:");
            switch (flag) {
              case -1:
                isValid = false;
                note = note.append("red");
                break;
              case 0:
                hasWarning = true;
                note = note.append("yellow");
                break;
            }
            note = note.append("\"");
          }
          note = note.append(">").append(cmp.toHtml()).append("</li>");
          result.put(key, flag);
        }
        note = note.append("</ul>");
      } else {
        // A constraint that never received a row fails the whole run, and each of its comparators
        // is stored with a null value and flag -1.
        isValid = false;
        for (QaComparator cmp : this.comparators.get(cid)) {
          int vtid = cmp.getValueType();
          int mtid = cmp.getMathType();
          String key = this.toIntCode(cid, 3) + "_" + this.toIntCode(vtid, 2) + "_" + this.toIntCode(mtid, 2);
          data.put(key, null);
          result.put(key, -1);
        }
      }
    }
    // Results are persisted on every run, including fully passing ones, before the early return.
    BotDao.getInstance().qaSaveData(data, result, isValid);

    // Write values and generates the report
    if (isValid && !hasWarning) {
      // Null tells the caller there is nothing to report.
      return null;
    }

    String okay = "<td style=\"background-color:green\">";
    String warning = "<td style=\"background-color:yellow\">";
    String error = "<td style=\"background-color:red\">";

    StringBuilder report = new StringBuilder().append("<table><tr>");
    // These keys match those in data and result because all three are built from the same
    // comparators; the table has a header row, a previous-values row and a current-values row.
    ArrayList<String> columns = new ArrayList<>(preData.keySet());
    Collections.sort(columns);
    for (String column : columns) {
      report = report.append("<th>").append(column).append("</th>");
    }
    report = report.append("</tr><tr>");
    for (String column : columns) {
      report = report.append("<td>").append(preData.get(column) == null ? "" : preData.get(column).toString()).append("</td>");
    }
    report = report.append("</tr><tr>");
    for (String column : columns) {
      // A missing flag or -1 shows red, 0 shows yellow, and any other value shows green.
      if (result.get(column) != null && result.get(column) != -1) {
        if (result.get(column) == 0) {
          report = report.append(warning);
        } else { // Good to go with no problem.
          report = report.append(okay);
        }
      } else {
        report = report.append(error);
      }
      report = report.append(data.get(column) == null ? "" : data.get(column).toString()).append("</td>");
    }
    report = report.append("</tr></table><h4>History</h4><table>");

    // History uses the same sorted columns; if it is null, the History table is left empty.
    ArrayList<HashMap<String, String>> history = BotDao.getInstance().qaReadPreviousData(columns, 7);
    if (history != null) {
      report = report.append("<tr><th>Run Date</th>");
      for (String column : columns) {
        report = report.append("<th>").append(column).append("</th>");
      }
      for (HashMap<String, String> historyRow : history) {
        report = report.append("<tr style=\"background-color:");
        // An is_valid of "1" colours the row green, "0" red, and any other value yellow.
        switch (historyRow.get("is_valid")) {
          case "1":
            report = report.append("green");
            break;
          case "0":
            report = report.append("red");
            break;
          default:
            report = report.append("yellow");
            break;
        }
        report = report.append("\"><td>").append(historyRow.get("run_date")).append("</td>");
        for (String column : columns) {
          report = report.append("<td>").append(historyRow.get(column) == null ? "" : historyRow.get(column)).append("</td>");
        }
        report = report.append("</tr>");
      }
    }
    // The per-constraint notes follow both tables.
    report = report.append("</table>").append(note);
    return report.toString();
  }

  /**
   * Returns the given value as a string left-padded with zeros to the given length. For example: if the value to be
   * converted to a string is 1 and the length = 4, then the returned string would be 0001.
   *
   * @param value to be converted to an IntCode string.
   * @param digit minimal length of the final string.
   * @return the zero-padded string.
   */
  private String toIntCode(int value, int digit) {
    String code = Integer.toString(value);
    // Only pads, so a value already at least as long is returned unchanged; 1234 with a digit
    // count of 3 stays 1234.
    if (code.length() < digit) {
      for (int i = code.length(); i < digit; i++) {
        code = "0" + code;
      }
    }
    return code;
  }

}
