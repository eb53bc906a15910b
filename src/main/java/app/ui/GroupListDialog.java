/*
 * Builds and shows a dialog listing named groups, with a filter spinner above the list. show
 * derives filter choices from name prefixes that several names share, from link status, and from
 * the names no prefix covers, and gives each choice a count. It then restores the filter saved in
 * preferences, which the constructor reads, and calls updateList. updateList rebuilds the visible
 * rows and positionMap from the state that show fills: checked, excluded, keywordItems, unlisted
 * and linkedSet. For that reason show must run before updateList.
 */
package app.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.SharedPreferences;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import com.selrovio.chizroid.R;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeSet;

public final class GroupListDialog {

  /**
   * Set in show from whether the app is debuggable; it gates every log call.
   */
  public static boolean debug = false;

  public boolean hasCallback;
  public String okLabel;

  public final int mode;
  public final String[] names;
  /**
   * Parallel to names: a flag of 100000 or -1 puts the name at the same index into excluded. names
   * needs at least as many entries as flags.
   */
  public final int[] flags;

  /**
   * Names currently checked. When a PairCallback is given, show resets this set to initialChecked.
   */
  public final HashSet checked = new HashSet();
  public final HashSet initialChecked = new HashSet();
  public TileMapRefreshRunnable callback;
  public final HashSet excluded = new HashSet();
  /**
   * Maps each accepted prefix to the list of names that start with it. show fills it; updateList
   * reads it for filter mode 3.
   */
  public final HashMap keywordItems = new HashMap();
  public String countSuffix;
  public boolean showLinkedCount;
  public int selectedIndex;
  public GroupListAdapter adapter;
  public ListView listView;
  public HashSet linkedSet;
  /**
   * Names matched by no keyword, listed by filter mode 4.
   */
  public final HashSet unlisted = new HashSet();

  /**
   * Maps a visible list row to that name's index in names.
   */
  public final HashMap positionMap = new HashMap();
  public HashMap filterMap;
  /**
   * Filter codes as updateList applies them: 0 all, 1 not linked, 2 linked, 3 one keyword prefix,
   * 4 names under no keyword.
   */
  public int filterMode;
  public String filterText;

  public static void log(String s){
    if(debug) {
      Log.d("**chiz GroupListDialog", s);
    }
  }

  public GroupListDialog(Context cont, int _mode, String destList[], int _flags[], int _sel){
    mode = _mode;
    names = destList;
    flags = _flags;
    selectedIndex = _sel;

    for(int i = 0; i < flags.length; i++){
      if(flags[i] == 100000 || flags[i] == -1){
        excluded.add(names[i]);
      }
    }

    // Each mode has its own preferences file; mode 1, for example, reads "GLS1". p1 holds the
    // saved filter mode and p2 the saved filter text. Both default to no filter.
    SharedPreferences sp = cont.getSharedPreferences("GLS" + mode, Context.MODE_PRIVATE);
    filterMode = sp.getInt("p1", 0);
    filterText = sp.getString("p2", "");
  }

  /**
   * Returns the candidates that start with prefix, in their original order. A maxCount of 0 or
   * less means no limit. A positive maxCount stops the scan at that many matches, so a limit of 31
   * is enough to tell whether more than 30 names match.
   */
  public static ArrayList filterByPrefix(String candidates[], String prefix, int maxCount){
    ArrayList matched = new ArrayList();
    for(String c : candidates){
      if(c.startsWith(prefix)){
        matched.add(c);
        if(maxCount > 0 && matched.size() >= maxCount){
          break;
        }
      }
    }
    return matched;
  }

  public final void show(final Activity act,
                         final ResultCallback4 rcb4,
                         final PairCallback pcb,
                         String title,
                         final boolean isOpenClose){
    GroupListDialog.debug = AppUtil.isDebuggable(act);

    LayoutInflater lif = act.getLayoutInflater();
    View vv = lif.inflate(R.layout.grouplist, null);
    AlertDialog.Builder bld = new AlertDialog.Builder(act)
      .setView(vv);

    if(!TextUtils.isEmpty(title)) {
      bld.setTitle(title);
      bld.setIcon(R.drawable.ic_folder);
    }

    final AlertDialog did = bld.show();

    // With a callback, checked is reset to initialChecked, so each showing starts from the initial
    // selection.
    hasCallback = (pcb != null);
    HashSet allChecked = checked;

    if(hasCallback){
      allChecked.clear();
      allChecked.addAll(initialChecked);
    }

    log("check link");
    // The link set is loaded only in mode 1 and only if the caller has not set it. While it stays
    // null, the linked and not-linked choices are left out.
    if(linkedSet == null && mode == 1){
      linkedSet = BookmarkEntry.collectNames(act);
    }
    log(" ->OK");

    keywordItems.clear();
    unlisted.clear();
    final HashSet linkCheck = linkedSet;

    if(countSuffix == null){
      if(mode == 3){
        countSuffix = act.getString(R.string.gld_desc_count_end2);
      }else{
        countSuffix = act.getString(R.string.gld_desc_count_end);
      }
    }

    boolean includeLink = (linkedSet != null);

    // Names that are not excluded, in their original order. Every prefix lookup searches only
    // these.
    String[] initialFiltered;
    {
      ArrayList tmp = new ArrayList();
      for(String n : names){
        if(!excluded.contains(n)){
          tmp.add(n);
        }
      }
      initialFiltered = new String[tmp.size()];
      tmp.toArray(initialFiltered);
    }

    log("##### P0");
    HashSet accepted = new HashSet();

    TreeSet keywordPairs = new TreeSet();
    HashMap locationMap = new HashMap();
    log("*** 0");

    // Each name is tried with prefixes of growing length, from 2 up to one less than its length,
    // and growth stops once fewer than 3 names match. A prefix matching 3 to 30 names is recorded
    // under the newline-joined list of its matches, so prefixes with the same match set keep only
    // the last one put. With only "Tokyo1", "Tokyo2" and "Tokyo3", the prefixes "To" through
    // "Tokyo" share one key, and "Tokyo" remains.
    for(String n : names) {
      int L = 2;
      while (L < n.length()) {
        String prefix = n.substring(0, L);
        ArrayList subset = filterByPrefix(initialFiltered, prefix, 31);

        if (subset.size() >= 3 && subset.size() <= 30) {
          StringBuilder kBuf = new StringBuilder();
          for(Object o : subset) {
            String s = (String) o;
            kBuf.append("\n").append(s);
          }
          locationMap.put(kBuf.toString(), prefix);
        }

        if (subset.size() >= 3) {
          // Generate longer prefix
        } else {
          break;
        }

        L++;
      }
    }

    log("*** 1");

    HashSet<String> rejectPrefixes = new HashSet<String>();

    for(Iterator it = locationMap.entrySet().iterator(); it.hasNext();){
      Map.Entry ent = (Map.Entry) it.next();
      String val = (String) ent.getValue();
      rejectPrefixes.add(val.trim());
    }
    // A candidate is dropped when a strictly shorter candidate it starts with matches at most 30
    // names, so the shorter prefix wins. With "Ka" and "Kana" both present, only "Ka" is kept.
    for(String short_ : rejectPrefixes){
      int cnt = filterByPrefix(initialFiltered, short_, 0).size();
      boolean reject = false;

      for(String longer : rejectPrefixes){
        if(short_.startsWith(longer)){
          int shortLen = longer.length();
          if(shortLen < short_.length() && filterByPrefix(initialFiltered, longer, 0).size() <= 30){
            reject = true;
            if(debug){
              log("kw reject L="+short_+",S="+longer);
            }
            break;
          }
        }
      }

      if(!reject){
        // Stored as "prefix\tcount" in a TreeSet, so keyword choices appear in string order. The
        // count is the full number of names matched.
        keywordPairs.add(short_ + "\t" + cnt);
      }
    }

    log("*** 2");

    String[] labels;
    // Label layout: the no-filter entry, one entry per keyword, the "etc" entry, and then the
    // not-linked and linked entries when a link set exists.
    if(includeLink){
      labels = new String[4 + keywordPairs.size()];
    }else{
      labels = new String[2 + keywordPairs.size()];
    }

    // This count includes the excluded names.
    labels[0] = act.getString(R.string.gld_desc_nofilter) + " (" + names.length + countSuffix;

    log("##### P1");

    int idx = 1;
    for(Iterator it = keywordPairs.iterator(); it.hasNext();){
      String kw = (String) it.next();
      String[] parts = TextUtils.split(kw, "\t");

      if(debug) {
        log("kw=" + kw);
      }

      ArrayList matched = filterByPrefix(
        initialFiltered,
        parts[0],
        0);

      // accepted collects every name covered by any keyword; the remaining names form the "etc"
      // group below.
      accepted.addAll(matched);
      keywordItems.put(parts[0], matched);

      // The label shows checked over total; for example, 2 checked names out of 5 matches give "Ka
      // (2/5" followed by the suffix.
      if(showLinkedCount){
        int cnt = 0;
        for(Iterator it2 = matched.iterator(); it2.hasNext();){
          if(allChecked.contains(it2.next())){
            cnt++;
          }
        }
        labels[idx++] = parts[0] + " (" + cnt + "/" + parts[1] + countSuffix;
      }else{
        labels[idx++] = parts[0] + " (" + parts[1] + countSuffix;
      }
    }

    log("##### P2");

    int count = 0;
    int countLink = 0;
    int countCheckedLink = 0;

    // Excluded names are never in initialFiltered, so they are also counted here and added to
    // unlisted.
    for(String n : names){
      if(!accepted.contains(n)){
        count++;
        allChecked.contains(n);
        unlisted.add(n);
      }

      if (linkCheck != null) {
        if (BookmarkEntry.containsName(linkCheck, n)) {
          countLink++;
          if (allChecked.contains(n)) {
            countCheckedLink++;
          }
        }
      }
    }

    log(" ->" + countLink);

    labels[idx++] = act.getString(R.string.gld_desc_etc) + " (" + count + countSuffix;
    if(includeLink){
      if(showLinkedCount){
        // The not-linked checked figure is the size of the whole checked set minus the checked
        // linked names.
        labels[idx++] = act.getString(R.string.gld_desc_notlinked) + " (" + (allChecked.size() - countCheckedLink) + "/" + (names.length - countLink) + countSuffix;
        labels[idx++] = act.getString(R.string.gld_desc_linked) + " (" + countCheckedLink + "/" + countLink + countSuffix;
      }else{
        labels[idx++] = act.getString(R.string.gld_desc_notlinked) + " (" + (names.length - countLink) + countSuffix;
        labels[idx++] = act.getString(R.string.gld_desc_linked) + " (" + countLink + countSuffix;
      }
    }

    log("##### PA");

    ArrayAdapter<String> ad = new ArrayAdapter<String>(act, android.R.layout.simple_spinner_item, labels);
    ad.setDropDownViewResource(R.layout.myspinner_dropdown_item);

    final Spinner spi = (Spinner) vv.findViewById(R.id.spiGrouplistFilter);
    spi.setAdapter(ad);

    // A saved keyword filter whose keyword no longer exists falls back to no filter.
    if(filterMode == 3){
      if(!keywordItems.containsKey(filterText)){
        filterMode = 0;
      }
    }

    int initialIndex = 0;

    // The offsets assume the order [all, keywords…, etc, not linked, linked]. Mode 2 picks the
    // last entry and mode 1 the second to last. Mode 4 picks "etc", which is third from the end in
    // mode 1 and last otherwise, so the link entries are assumed present exactly when mode is 1.
    if(filterMode == 0){
      initialIndex = 0;
    }else if(filterMode == 2){
      initialIndex = labels.length - 1;
    }else if(filterMode == 1){
      initialIndex = labels.length - 2;
    }else if(filterMode == 4){
      initialIndex = labels.length - ((mode == 1) ? 3 : 1);
    }else if(!TextUtils.isEmpty(filterText)){
      String target = filterText;
      int endIdx = labels.length - ((mode == 1) ? 3 : 1);
      int search = 1;
      boolean missing = true;

      while (search < endIdx) {
        String desc = labels[search];
        desc = desc.substring(0, desc.lastIndexOf(" ("));

        if(target.equals(desc)){
          missing = false;
          break;
        }
        search++;
      }
      if(!missing){
        initialIndex = search;
      }
    }

    spi.setSelection(initialIndex);

    // The same locDialog is handed to the spinner listener and, through updateList, to the
    // adapter.
    final MyLocDialog locDialog = new MyLocDialog(this, isOpenClose, rcb4, did);

    listView = (ListView) vv.findViewById(R.id.listGrouplist);

    final String[] cachedLabels = labels;
    spi.setOnItemSelectedListener(
      new GenreSpinnerListener(this,
        spi,
        cachedLabels,
        act,
        locDialog));

    int selIdx = spi.getSelectedItemPosition();
    String desc = cachedLabels[selIdx];
    updateList(act, filterMode, desc, locDialog);

    // The footer is hidden only when there is no callback, no open/close behaviour and no OK
    // label.
    boolean showFooter = !(!hasCallback && !isOpenClose && TextUtils.isEmpty(okLabel));

    View footer = vv.findViewById(R.id.llGrouplistFooter);
    footer.setVisibility(showFooter ? View.VISIBLE : View.GONE);

    View cancelBtn = vv.findViewById(R.id.btnGrouplistCancel);
    cancelBtn.setOnClickListener(new DismissDialogClickListener(did, 3));

    // Button setup gives okLabel precedence, then isOpenClose, then a callback. Only the callback
    // variant shows the "all" button.
    if(!TextUtils.isEmpty(okLabel)){
      View all = vv.findViewById(R.id.btnGrouplistAll);
      all.setVisibility(View.GONE);

      TextView okBtn = (TextView) vv.findViewById(R.id.btnGrouplistOk);
      okBtn.setText(okLabel);
      okBtn.setOnClickListener(new ClickHandler(this, did, 10, false));

    }else if(isOpenClose){
      View all = vv.findViewById(R.id.btnGrouplistAll);
      all.setVisibility(View.GONE);

      View okBtn = vv.findViewById(R.id.btnGrouplistOk);
      okBtn.setOnClickListener(
        new AutoHideCloseListener(
          this,
          rcb4,
          did,
          10));

    }else if(hasCallback){
      View all = vv.findViewById(R.id.btnGrouplistAll);
      all.setVisibility(View.VISIBLE);
      all.setOnClickListener(
        new ViewClickHandler(6, this));

      View okBtn = vv.findViewById(R.id.btnGrouplistOk);
      okBtn.setOnClickListener(
        new AutoHideCloseListener(
          this,
          pcb,
          did,
          11));
    }
  }

  public final void updateList(Activity act,
                        int filterMode,
                        String desc,
                        MyLocDialog locDialog){
    HashMap posMap = positionMap;
    HashSet filterSet = new HashSet();

    if(filterMode == 3) {
      // The keyword is the label text before the last " (", so "Ka (5…" gives "Ka". A keyword
      // missing from keywordItems passes null to addAll, which throws.
      String key = desc.substring(0, desc.lastIndexOf(" ("));

      if (debug) {
        log("desc=" + desc + ",kw='" + key + "'");
      }

      filterSet.addAll((Collection)keywordItems.get(key));
    }

    ArrayList activeItems = new ArrayList();
    posMap.clear();

    for(int idx = 0; idx < names.length; idx++){
      String itemName = names[idx];

      boolean isActive;
      // Excluded names are shown in every mode except 2 and 3.
      if((filterMode != 3 && filterMode != 2 && excluded.contains(itemName))
        || filterMode == 0
        || (filterMode == 3 && filterSet.contains(itemName))
        || (unlisted.contains(itemName) && filterMode == 4)){
        isActive = true;
      }else{
        isActive = false;
      }

      HashSet lnk = linkedSet;

      // Link status is checked only for names not already shown. Mode 2 adds linked names and mode
      // 1 adds names that are not linked.
      if(!isActive && lnk != null){

        if(BookmarkEntry.containsName(lnk, itemName)){
          if(filterMode == 2) {
            isActive = true;
          }
        }else{
          if(filterMode == 1){
            isActive = true;
          }
        }
      }

      if(isActive){
        activeItems.add(itemName);
        // If names[0] is filtered out and names[1] is shown, row 0 maps to index 1.
        posMap.put(activeItems.size() - 1, idx);
      }
    }

    int initialPos = 0;
    int checkIdx = 0;

    if(hasCallback){
      // With a callback, the list scrolls to the first checked row, or to -1 if no row is checked.
      initialPos = -1;

      while(checkIdx < activeItems.size()) {
        if(checked.contains(activeItems.get(checkIdx))) {
          initialPos = checkIdx;
          break;
        }
        checkIdx++;
      }

      adapter = new GroupListAdapter(this, act, activeItems);
    }

    else{
      // Without a callback, the list scrolls to the row holding selectedIndex, or to -1 if that
      // name is filtered out.
      int targetPos = -1;

      for(Iterator it = posMap.entrySet().iterator(); it.hasNext();){
        Map.Entry ent = (Map.Entry)it.next();
        if(((Integer)ent.getValue()).intValue() == selectedIndex){
          targetPos = ((Integer)ent.getKey()).intValue();
          break;
        }
      }
      initialPos = targetPos;

      adapter = new GroupListAdapter(this, act, activeItems, targetPos, locDialog);
    }

    listView.setAdapter(adapter);
    listView.setSelection(initialPos);
  }
}
