package app.ui;

import android.content.Context;
import android.net.Uri;
import android.os.Build;
import android.text.TextUtils;

import com.selrovio.chizroid.R;

import java.io.File;
import java.util.Iterator;
import java.util.TreeSet;

public final class CellSourceParser {

	public int id;
	public String name;
	public String copyright;
	/**
	 * After a successful parse this is sorted ascending, has no duplicates and holds only values
	 * from 5 to 18.
	 */
	public int zoomLevels[];
	public String urlTemplate;
	public boolean flippedOrigin;
	public int scaleOption;
	public Pair httpChecker;

	public CellSourceParser() {
	}

	/**
	 * flag turns on the strict checks: the id range 1 to 2099999999, the URL placeholders and the
	 * cleartext HTTP check. An empty name is rejected in both modes. With a null StringBuilder,
	 * failures only return null, and a line with fewer than five fields returns null without any
	 * message.
	 */
	public static CellSourceParser parse(Context context, String s, StringBuilder stringbuilder, boolean flag) {
		try {
			// Only the whole line is trimmed, not each field; split drops trailing empty fields,
			// so "1,a,b,12,u,," yields five fields.
			String as[] = s.trim().split(",");
			if (as.length >= 5) {
				CellSourceParser cellsourceserever = new CellSourceParser();
				cellsourceserever.id = Integer.parseInt(as[0]);
				if (!(flag) || cellsourceserever.id >= 1 && cellsourceserever.id < 2100000000) {
					if (TextUtils.isEmpty(cellsourceserever.name = as[1])) {
						if (stringbuilder != null)
							stringbuilder.append(context.getString(R.string.tmex_cname));
						return null;
					}
				} else {
					if (stringbuilder != null)
						stringbuilder.append(context.getString(R.string.tmex_cid));
					return null;
				}
				cellsourceserever.copyright = as[2];
				String s1 = as[3];
				String as1[] = s1.split(" ");
				// An empty zoom field gives one empty token that fails parseInt and lands in the
				// catch block; only a field made of spaces gives zero tokens and reaches this
				// check.
				if (as1.length == 0) {
					if (stringbuilder != null)
						stringbuilder.append(context.getString(R.string.tmex_czoom));
					return null;
				}
				// The TreeSet sorts the zooms and drops duplicates, so "16 12 16" becomes [12,
				// 16], and the array is sized from the set.
				TreeSet zooms = new TreeSet();
				String as2[] = as1;
				int j = as2.length;
				for (int k = 0; k < j; k++) {
                    String s2 = as2[k];
                    int j1 = Integer.parseInt(s2);
                    zooms.add(j1);
                }
				cellsourceserever.zoomLevels = new int[zooms.size()];
				int l = 0;
				for (Iterator iterator = zooms.iterator(); iterator.hasNext();) {
                    int k1 = ((Integer)iterator.next()).intValue();
                    // One zoom outside 5..18 rejects the whole line, not only that value.
                    if (k1 < 5 || k1 > 18) { //ズーム無効
                		if (stringbuilder != null) {
                			stringbuilder.append(context.getString(R.string.tmex_czoom));
                	    	return null;
                	    }
                	    else {
                	    	return null;
                	    }
                	}
                    cellsourceserever.zoomLevels[l++] = k1;
                }
				String s3 = as[4];
				cellsourceserever.urlTemplate = s3;
				if (flag && (TextUtils.isEmpty(s3) || !cellsourceserever.urlTemplate.contains("{x}") || !cellsourceserever.urlTemplate.contains("{y}") || !cellsourceserever.urlTemplate.contains("{z}") || cellsourceserever.urlTemplate.contains(".google.com/vt/"))) {
					if (stringbuilder != null) {
						stringbuilder.append(context.getString(R.string.tmex_curl));
						return null;
					}
					return null;
				}
				// 平文 HTTP が許可されていないホストかどうか
				boolean httpBlocked = false;
				if (flag) {
					String url = cellsourceserever.urlTemplate;
					if (url != null && url.startsWith("http://")) {
						String host = Uri.parse(url).getHost();
						httpBlocked = !(Build.VERSION.SDK_INT >= 24 ? new AltitudeHelper(9) : new AltitudeHelper(8)).isCleartextPermitted(host);
					}
				}
				if (!httpBlocked) {
					if (stringbuilder != null && Build.VERSION.SDK_INT >= 29 && cellsourceserever.urlTemplate.startsWith("file://")) {
						File file = context.getExternalFilesDir(null);
	                    if (file != null && !cellsourceserever.urlTemplate.contains(file.getAbsolutePath())) {
	                    	stringbuilder.append(context.getString(R.string.tmu_localpath_q_warn));
					   		stringbuilder.append("\n");
					   		stringbuilder.append(file.getAbsolutePath());
	                    }
					}
					if (as.length <= 5) {
						cellsourceserever.flippedOrigin = false;
					} else {
						String s4 = as[5];
						if (TextUtils.isEmpty(s4) || s4.equals("NW") || s4.equals("SW")) {
							String s5 = "SW";
							cellsourceserever.flippedOrigin = s5.equals(s4);
						} else {
							if (stringbuilder != null) {
								stringbuilder.append(context.getString(R.string.tmex_basecorner));
								return null;
							}
							return null;
						}
					}
					if (as.length <= 6) {
						return cellsourceserever;
					}
					String s6 = as[6];
					if (TextUtils.isEmpty(s6) || s6.equals("@512") || s6.equals("@1024")) {
						if (!TextUtils.isEmpty(s6)) {
							// A scale suffix together with the SW origin is refused, e.g.
							// "...,SW,@512".
							if (cellsourceserever.flippedOrigin) {
								if (stringbuilder != null) {
									stringbuilder.append(context.getString(R.string.tmex_scaleoption_err));
									return null;
								}
								return null;
							}
							String s7 = "@512";
							int k2 = 2;
							if (s7.equals(s6))
								k2 = 1;
							cellsourceserever.scaleOption = k2;
						} else {
							cellsourceserever.scaleOption = 0;
						}
					} else {
						if (stringbuilder != null) {
							stringbuilder.append(context.getString(R.string.tmex_scaleoption));
							return null;
						}
						return null;
					}
					return cellsourceserever;
				}
				if (stringbuilder != null) {
					stringbuilder.append(context.getString(R.string.tmu_httpsonly));
					return null;
				}
				return null;
			}
		} catch (Exception f2) {
			if (stringbuilder != null) {
				stringbuilder.append("ERROR:");
				stringbuilder.append(f2.getMessage());
				return null;
			}
			return null;
		}
		return null;
	}

	/**
	 * Always writes seven fields: flippedOrigin false becomes "NW" even if the source line had no
	 * origin field, and scaleOption 0 leaves an empty last field after a trailing comma.
	 * zoomLevels must be set, as it is after a successful parse.
	 */
	public final String toConfigString() {
		StringBuilder stringbuilder2 = new StringBuilder();
		int ai[] = zoomLevels;
        int i = ai.length;
        int j = 0;
		for ( ; j < i; j++) {
			int k = ai[j];
			if (stringbuilder2.length() != 0)
				stringbuilder2.append(" ");
			stringbuilder2.append(k);
		}
		StringBuilder stringbuilder4 = new StringBuilder();
		stringbuilder4.append(id);
		stringbuilder4.append(",");
		stringbuilder4.append(name);
		stringbuilder4.append(",");
		stringbuilder4.append(copyright);
		stringbuilder4.append(",");
		stringbuilder4.append(stringbuilder2.toString());
		stringbuilder4.append(",");
		stringbuilder4.append(urlTemplate);
		stringbuilder4.append(",");
		String s5;
		if (flippedOrigin) {
			s5 = "SW";
		} else {
			s5 = "NW";
		}
		stringbuilder4.append(s5);
		stringbuilder4.append(",");
		String s6;
		if (scaleOption == 1) {
			s6 = "@512";
		} else {
			if (scaleOption == 2) {
				s6 = "@1024";
			} else {
				s6 = "";
			}
		}
		stringbuilder4.append(s6);
		return stringbuilder4.toString();
	}
}
