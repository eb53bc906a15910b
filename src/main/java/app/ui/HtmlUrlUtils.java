package app.ui;

import android.text.TextUtils;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class HtmlUrlUtils {

	/**
	 * Without DOTALL, "." skips line breaks, so only a script block on a single line matches.
	 */
	public static final Pattern scriptTagPattern = Pattern.compile("<script.+?</script.*?>", Pattern.CASE_INSENSITIVE);
	public static final Pattern htmlTagPattern = Pattern.compile("<.+?>");
	public static final Pattern httpUrlPattern = Pattern.compile("(http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+,]+", Pattern.CASE_INSENSITIVE);

	static {
		// Compiled without keeping the result
		Pattern.compile("(http|https):([^\\x00-\\x20()\"<>\\x7F-\\xFF])*", Pattern.CASE_INSENSITIVE);
	}

	public static final Pattern fileUrlPattern = Pattern.compile("(file://|http://|https://){1}[\\w\\.\\-/:\\#\\?\\=\\&\\;\\%\\~\\+,]+", Pattern.CASE_INSENSITIVE);

	/**
	 * "&amp;" is replaced last, so "&amp;lt;" becomes "&lt;" and not "<".
	 */
	public static String unescapeHtml(final String input) {
		return input.replace("&nbsp;", " ").replace("&quot;", "\"")
				.replace("&lt;", "<").replace("&gt;", ">")
				.replace("&minus;","\u2212")
				.replace("&amp;", "&");
	}

	/**
	 * "&" is replaced first, so the entities added by the later replacements are not escaped a
	 * second time.
	 */
	public static String escapeHtml(final String input) {
		return input.replace("&", "&amp;").replace(" ", "&nbsp;")
				.replace("\"", "&quot;").replace("<", "&lt;")
				.replace(">", "&gt;").
				replace("\u2212","&minus;");
	}

	public static ArrayList extractUrls(String input, boolean file) {
		ArrayList u = new ArrayList();
		if (TextUtils.isEmpty(input)) {
			return u;
		}
		final Matcher m;
		if (file) {
			m = fileUrlPattern.matcher(input);
		} else {
			m = httpUrlPattern.matcher(input);
		}
		String url;
		while (m.find()) {
			url = m.group();
			u.add(url);
		}
		return u;
	}
	
	/**
	 * Matches only on the end of the string, ignoring case, so "a.pdf?x" gives null like any
	 * unknown type.
	 */
	public static String guessMimeType(String url) {
		String lower = url.toLowerCase();
		if (lower.endsWith(".pdf"))
		{
			return "application/pdf";
		}
		if (lower.endsWith(".gif"))
		{
			return "image/gif";
		}
		if (lower.endsWith(".png"))
		{
			return "image/png";
		}
		if (lower.endsWith(".jpg") || lower.endsWith(".jpeg"))
		{
			return "image/jpeg";
		}
		return null;
	}

	/**
	 * Decimal entities are written as two UTF-16BE bytes, so "&#65;" gives 0x00,0x41 = "A". Values
	 * above 65535 cannot be represented. Named entities are handled afterwards by unescapeHtml.
	 */
	public static String decodeNumericEntities(String input) {
		if (input == null) {
			return null;
		}
		StringBuilder output = new StringBuilder();
		byte[] buf = new byte[2];
		for (int i = 0; i < input.length(); i++) {
			String str = input.substring(i, i + 1);
			// An entity needs at least four characters after "&", so "&#65;" alone is decoded but
			// a trailing "&#1;" is copied as is.
			if (i < input.length() - 4) {
				if ("&#".equals(input.substring(i, i + 2))) {
					int end = input.indexOf(";", i);
					if (end > i) {
						try {
							int value = Integer.parseInt(input.substring(i + 2, end));
							buf[0] = (byte) (value / 256);
							buf[1] = (byte) (value - ((value / 256) * 256));
							output.append(new String(buf, "UTF-16BE"));
							// Moves i onto the ';', and the loop increment steps past it.
							i += end - i;
						} catch (NumberFormatException ex) {
							// Only "&" is emitted here. The loop then copies "#..." literally, so
							// "&#x41;" stays unchanged.
							output.append("&");
						} catch (UnsupportedEncodingException ex) {
							output.append("&");
						}
					}
				} else {
					output.append(str);
				}
			} else {
				output.append(str);
			}
		}
		String result = output.toString();
		result = unescapeHtml(result);
		return result;
	}
}
