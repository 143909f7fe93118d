/*
 * Static text helpers for the viewer: gzip compression and decompression of strings, finding web
 * and email links in plain text to wrap them in span markup or to underline and colour them,
 * deciding whether text is HTML by parsing and re-serialising it, building a themed HTML page, and
 * resolving link targets against a track file. Link detection follows one scheme in
 * createHTMLLinks, createSpannedLinks and getLinks: each Patterns.WEB_URL match is replaced by an
 * Patterns.EMAIL_ADDRESS match that encloses it. extractLinks and createSpannedLinks retry on
 * lower-cased text when the original yields no links. Colours come from the AppSettings singleton,
 * which must be ready before the formatting methods run.
 */
package com.velsarel.android.app.gpxviewer.util;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;
import android.view.ContextThemeWrapper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import com.velsarel.android.app.gpxviewer.R;
import com.velsarel.android.app.gpxviewer.preference.AppSettings;

import java.io.BufferedReader;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.StringReader;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.jsoup.Jsoup;

import unnamed.FragmentTransactionHelper;

/*
 *------------------------------------------------------------------------------
 * C L A S S    D E C L A R A T I O N
 *------------------------------------------------------------------------------
 */
/**
 * Trida nabizi metody pro usnadneni prace s textem.
 */
public class Text
{
	/*
	 *--------------------------------------------------------------------------
	 * P R O M E N N E   T R I D Y
	 *--------------------------------------------------------------------------
	 */
	private static final String TAGS = "<(\"[^\"]*\"|'[^']*'|[^'\">])*>";
	/**
	 * Compiled once and reused by hasTags; quoted runs are consumed whole, so a '>' inside a
	 * quoted attribute does not end the tag, e.g. <a title="x>y"> is a single match.
	 */
	private static final Pattern TAGS_PATTERN = Pattern.compile(TAGS);
	/**
	 * An ampersand that does not start an entity such as "&amp;", "&#38;" or "&#x26;".
	 */
	private static final Pattern BARE_AMP_PATTERN = Pattern.compile("&(?![a-zA-Z]+;|#[0-9]+;|#x[0-9a-fA-F]+;)");
	
	/*
	 *---------------------------------------------------------------------------
	 * M E T O D Y   T R I D Y
	 *---------------------------------------------------------------------------
	 */
	
	/**
	 * Navraci text s vetsim pocatecnim pismenem.
	 * 
	 * @param text  upravovany text
	 * 
	 * @return text s vetsim pocatecnim pismenem
	 * 
	 */
	public static String capitalizeFirstLetter(String text)
	{
		// Precondition: text is non-null and non-empty, otherwise substring(0, 1) throws; only the
		// first UTF-16 char is upper-cased with the app locale, e.g. "gpx" becomes "Gpx".
		String firstLetter = text.substring(0, 1);
		String restLetters = text.substring(1);
		firstLetter = firstLetter.toUpperCase(AppSettings.LOCALE);
		
		return firstLetter + restLetters;
	}
	
	/**
	 * Navraci retezec komprimovany pomoci gzip komprimace
	 * 
	 * @param text  retezec k ziskani komprimace
	 * 
	 * @return      komprimovany retezec
	 */
	public static byte[] compressText(String text)
	{
		// Null or empty input gives null rather than an empty gzip stream; decompressText returns
		// null for the same inputs.
		if(text == null || text.length() == 0)
		{
			return null;
		}
		
		try
		{
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			GZIPOutputStream out = new GZIPOutputStream(os);
			out.write(text.getBytes("UTF-8"));
			// finish() writes the gzip trailer; without it toByteArray would return an incomplete
			// stream that decompressText could not read.
			out.finish();
			
			return os.toByteArray();
		}
		catch(IOException e)
		{
			// Any write failure is reported as null, so callers must handle null as well as the
			// empty-input case.
			return null;
		}
	}
	
	/**
	 * Obali odkazy v textu znackou <code>&lt;span class="link"&gt;</code>.
	 * Pokud je text jiz v HTML formatu, vraci jej beze zmeny.
	 * 
	 * @param string 	text k nastaveni
	 * 
	 * @return			nastaveny text
	 */
	public static String createHTMLLinks(String string)
	{
		// Pokud je cely text v html formatu, tak jej nemenime
		if(Text.isHtml(string))
		{
			// Text already judged to be HTML is returned untouched so its markup is not wrapped a
			// second time.
			return string;
		}
		else
		{
			String html = string;
			
			try
			{
				String htmlStr = "<span class=\"link\">";
				String htmlEnd = "</span>";
				// Match positions refer to the original string while tags are inserted into html,
				// so each position is shifted by the characters inserted so far; one link adds 19
				// + 7 = 26.
				int addedLength = 0;
				
				Matcher matcher = Patterns.WEB_URL.matcher(string);
				
				while(matcher.find())
				{
					int start = matcher.start();
					int end = matcher.end();
					
					// The whole text is rescanned for every URL match; when the URL lies fully
					// inside an email match, the email range is wrapped instead, so an address is
					// wrapped whole rather than only its domain part.
					Matcher matcher2 = Patterns.EMAIL_ADDRESS.matcher(string);

					while(matcher2.find())
					{
						if(matcher.start() >= matcher2.start() && matcher.start() <= matcher2.end()
								&& matcher.end() <= matcher2.end() && matcher.end() >= matcher2.start())
						{
							start = matcher2.start();
							end = matcher2.end();
							break;
						}
					}
			    
					// Vlozeni tagu do textu
					html = html.substring(0, start + addedLength) + htmlStr + html.substring(start + addedLength, html.length());
					
					// The closing tag index also adds htmlStr.length() because the opening tag was
					// just inserted before it; for "see a.com" (start 4, end 9) the span opens at
					// 4 and closes at 9 + 19 = 28.
					html = html.substring(0, end + addedLength + htmlStr.length()) + htmlEnd + html.substring(end	+ addedLength + htmlStr.length(), html.length());
					
					addedLength += htmlStr.length() + htmlEnd.length();
				}
			
				return html;
			}
			// K teto chybe muze dojit pri neplatnych indexech odkazu, vraci se dosud upraveny text
			catch(StringIndexOutOfBoundsException e)
			{
				return html;
			}
		}
	}
	
	/**
	 * Navraci text jako <code>SpannableString</code>, ve kterem jsou odkazy podtrzene a zbarvene.
	 * Pokud text neobsahuje odkazy, ale jeho verze malymi pismeny ano, pouzije se verze malymi pismeny.
	 * 
	 * @param string 	text k nastaveni
	 * 
	 * @return			nastaveny <code>SpannableString</code>
	 */
	public static SpannableString createSpannedLinks(String string)
	{
		// The lower-case fallback applies only when the original has no links, and then the whole
		// returned text is lower-cased, not just the links.
		if(Text.getLinks(string).size() == 0)
		{
			if(Text.getLinks(string.toLowerCase(AppSettings.LOCALE)).size() > 0)
			{
				string = string.toLowerCase(AppSettings.LOCALE);
			}
		}
		
		SpannableString ss = new SpannableString(string);
		
		// Web and email matches are scanned independently, so an address can receive underline and
		// colour spans from both passes.
		Matcher matcherWeb = Patterns.WEB_URL.matcher(string);
		Matcher matcherEmail = Patterns.EMAIL_ADDRESS.matcher(string);
		
		while(matcherWeb.find())
		{
			ss.setSpan(new UnderlineSpan(), matcherWeb.start(), matcherWeb.end(), 0);
			// The link colour is read from the current theme attribute for every match.
			ss.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), matcherWeb.start(), matcherWeb.end(), 0);
		}
		
		while(matcherEmail.find())
		{
			ss.setSpan(new UnderlineSpan(), matcherEmail.start(), matcherEmail.end(), 0);
			ss.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.link_text)), matcherEmail.start(), matcherEmail.end(), 0);
		}
	
		return ss;
	}
	
	/**
	 * Prevede retezec cisel oddelenych znakem + na retezec z techto bytu.
	 * 
	 * @param numbers  retezec k dekodovani
	 * 
	 * @return         dekodovana hodnota
	 */
	public static String decodeString(String numbers)
	{
		// '+' is escaped because split takes a regex; each piece is trimmed and parsed as a signed
		// byte, so "1 + 2" gives the bytes 1 and 2, while a value outside -128..127 or a
		// non-number throws NumberFormatException.
		String[] numbersArray = numbers.split("\\+");
		byte[] bytes = new byte[numbersArray.length];

		for(int i = 0; i < bytes.length; i++)
		{
			bytes[i] = Byte.parseByte(numbersArray[i].trim());
		}
		
		// The bytes are turned into text with the platform default charset.
		String convertedToString = new String(bytes);

		return convertedToString;
	}
	
	/**
	 * Navraci retezec dekomprimovany pomoci gzip komprimace
	 * 
	 * @param bytes  pole <code>byte</code>, ktere chceme dekomprimovat zpet na retezec
	 * 
	 * @return       dekomprimovany retezec
	 */
	public static String decompressText(byte[] bytes)
	{
		// Mirrors compressText: null or empty input gives null.
		if(bytes == null || bytes.length == 0)
		{
			return null;
		}
		
		try
		{
			ByteArrayInputStream is = new ByteArrayInputStream(bytes);
			GZIPInputStream in = new GZIPInputStream(is);
			StringWriter writer = new StringWriter();
			// IOUtils.copy drains the decompressing stream into the writer, whose buffer
			// becomes the result.
			IOUtils.copy(in, writer, StandardCharsets.UTF_8);
			
			return writer.toString();
		}
		catch(IOException e)
		{
			// Data that is not valid gzip ends here and yields null.
			return null;
		}
	}

	/**
	 * Smaze lomitko na pozici 0 v textu.
	 * 
	 * @param text  upravovany text
	 * 
	 * @return      text bez lomitka na pozici 0
	 */
	public static String deleteFirstSlash(String text)
	{
		// Precondition: text is non-empty, or charAt(0) throws; only one leading separator is
		// removed, so "//a" becomes "/a".
		if(text.charAt(0) == File.separatorChar)
		{
			return text.substring(1, text.length());
		}
		
		return text;
	}
	
	/**
	 * Smaze lomitko na konci textu
	 * 
	 * @param text  upravovany text
	 * 
	 * @return text bez lomitka na konci
	 */
	public static String deleteLastSlash(String text)
	{
		// Precondition: text is non-empty; only one trailing separator is removed, so "a//"
		// becomes "a/".
		if(text.charAt(text.length() - 1) == File.separatorChar)
		{
			return text.substring(0, text.length() - 1);
		}
		
		return text;
	}
	
	/**
	 * Vrati odkazy z dodaneho textu.
	 * 
	 * @param string  dodany text
	 * 
	 * @return        odkazy z textu
	 */
	public static ArrayList<String> extractLinks(String string)
	{
		ArrayList<String> links = Text.getLinks(string);
		
		if(links.size() == 0)
		{
			// In the fallback the links come from the lower-cased text, so their case can differ
			// from how they appear in the original.
			links = Text.getLinks(string.toLowerCase(AppSettings.LOCALE));
		}
		
		return links;
	}
	
	/**
	 * Naformatuje html stranku podle barev tematu + jeji obsah podle parametru.
	 * 
	 * @param themeWrapperContext  zabaleny kontext s theme
	 * @param content              obsah, ktery chceme formatovat
	 * @param backgroundColor      barva pozadi stranky
	 * 
	 * @return                     formatovanou html stranku
	 */
	public static String formatHTMLValue(ContextThemeWrapper themeWrapperContext, String content, String backgroundColor)
	{
		// Newlines become <br/> so line breaks survive inside the HTML body; content is otherwise
		// inserted unescaped.
		content = content.replace("\n", "<br/>");
		
		int textPrimaryLighter = AppSettings.getInstance().getColor(R.attr.default_text_primary_lighter);
		int linkText = AppSettings.getInstance().getColor(R.attr.link_text);

		// Every element gets 14px text in the primary-lighter colour with !important; a elements
		// and the "link" class that createHTMLLinks emits get the link colour, and .link is also
		// underlined. backgroundColor is inserted as a raw CSS value, and empty content shows the
		// not-available string through formatValue.
		String value = "<html><head><style type=\"text/css\">* { padding: 0px; margin: 0px; font-size: 14px; color: " + Util.color2rgb(textPrimaryLighter) + " !important; } "
		+ "body { background-color: " + backgroundColor + " } a { color: " + Util.color2rgb(linkText) + " !important } .link { color: " + Util.color2rgb(linkText) + " !important; text-decoration: underline; }"
			+ "</style></head><body>" + formatValue(themeWrapperContext, content) + "</body></html>";
		
		return value;
	}

	/**
	 * Vrati text s poctem bodu ve tvaru podle mnozneho cisla.
	 * 
	 * @param context  kontext
	 * @param count    pocet bodu
	 * 
	 * @return         naformatovany text
	 */
	public static String formatPointsCount(Context context, int count)
	{
		// The plural form is chosen for count in the app locale and count is then substituted, so
		// 1 and 5 can select different resource strings.
		return String.format(AppSettings.getQuantityStringForLocale(context, R.plurals.plurals_point, count, AppSettings.getInstance().getLocale()), count);
	}

	/**
	 * Vlozi do textu vybranou hodnotu v hranatych zavorkach a tuto hodnotu zbarvi.
	 * 
	 * @param context  kontext
	 * @param textRes  id retezce s formatem
	 * @param then     vybrana hodnota
	 * 
	 * @return         formatovany text
	 */
	public static SpannableString formatSelectableSettingDesc(Context context, int textRes, String then)
	{
		String text = context.getString(textRes);
		// The value is wrapped in brackets and substituted into the resource string, e.g. "%s
		// points" with "10" gives "[10] points".
		String textDesc = String.format(text, FragmentTransactionHelper.concat("[", then, "]"));
				
		SpannableString spannableString = new SpannableString(textDesc);
		// The span covers indices 1 to then.length() + 1, the value inside the brackets, which
		// assumes the placeholder is at the start of the format; in "[10] points" it colours 1..3,
		// i.e. "10".
		spannableString.setSpan(new ForegroundColorSpan(AppSettings.getInstance().getColor(R.attr.settings_item_selected)), 1, then.length() + 1, 0);
				
		return spannableString;
	}
	
	/**
	 * Nastavi formatovani textu do <code>TextView</code>
	 * @param view <code>TextView</code> do ktereho chceme nastavit formatovani textu
	 * @param text text ktery se ma do view vypsat
	 */
	public static void formatTextView(ContextThemeWrapper themeWrapperContext, TextView view, String text)
	{
		// Empty text gets the normal typeface while formatValue shows the not-available string;
		// any other text is bold. A null text throws.
		if(text.equals(""))
		{
			view.setTypeface(Typeface.DEFAULT);
		}
		else
		{
			view.setTypeface(Typeface.DEFAULT_BOLD);
		}
		view.setText(Text.formatValue(themeWrapperContext, text));
	}

	/**
	 * Naformatuje obsah podle parametru (pokud je prazdny vraci text <code>R.string.other_not_available</code>, v jinem pripade jej vraci tak jak je).
	 * 
	 * @param themeWrapperContext  zabaleny kontext s theme
	 * @param content              obsah, ktery chceme formatovat
	 * 
	 * @return                     formatovany obsah
	 */
	public static String formatValue(ContextThemeWrapper themeWrapperContext, String content)
	{
		if(content.equals("") || content.equals(""))
		{
			// Empty content is replaced by the localized not-available string.
			return themeWrapperContext.getString(R.string.other_not_available);
		}
		else
		{
			return content;
		}
	}

	/**
	 * Vrati text s poctem waypointu ve tvaru podle mnozneho cisla.
	 * 
	 * @param context  kontext
	 * @param count    pocet waypointu
	 * 
	 * @return         naformatovany text
	 */
	public static String formatWaypointsCount(Context context, int count)
	{
		return String.format(AppSettings.getQuantityStringForLocale(context, R.plurals.plurals_waypoint, count, AppSettings.getInstance().getLocale()), count);
	}
	
	/**
	 * Ziska z textu odkazy. Odkazy uvnitr HTML znacek (krome znacek <code>a</code> a <code>img</code>) se vynechavaji.
	 * 
	 * @param text  text, ze ktereho se odkazy zjistuji
	 * 
	 * @return      seznam odkazu z <code>String text</code>
	 */
	private static ArrayList<String> getLinks(String text)
	{
		ArrayList<String> links = new ArrayList<String>();
		String url = null;
		
		Matcher matcherWeb = Patterns.WEB_URL.matcher(text);
		Matcher matcherMail = null;
		Pattern pattern = null;
		Matcher tempMatcher = null;
		
        while(matcherWeb.find())
        {
			url = matcherWeb.group();
			
			// Same email preference as in createHTMLLinks: a URL match lying fully inside an email
			// match is replaced by the whole address.
			matcherMail = Patterns.EMAIL_ADDRESS.matcher(text);
			
			while(matcherMail.find())
			{
				if(matcherWeb.start() >= matcherMail.start() && matcherWeb.start() <= matcherMail.end()
						&& matcherWeb.end() <= matcherMail.end() && matcherWeb.end() >= matcherMail.start())
				{
		           	url = matcherMail.group();
					break;
				}
			}
			
			// The pattern captures the inside of each <...> that contains no angle brackets, i.e.
			// the tag name with its attributes; it is recompiled for every URL match.
			pattern = Pattern.compile("(?<=<)[^><]+(?=>)");
			tempMatcher = pattern.matcher(text);
			boolean isWithin = false;
			
			while(tempMatcher.find())
			{
				String temp = tempMatcher.group();
				
				if(temp != null)
				{
					if(temp.contains(url))
					{
						// A URL found inside a tag is skipped unless the tag text starts with "a"
						// or "img", ignoring case; so a link in <img src="..."> is kept, while one
						// in <div data="..."> is dropped.
						if((temp.length() < 1 || !temp.substring(0, 1).equalsIgnoreCase("a")) && (temp.length() < 3 || !temp.substring(0, 3).equalsIgnoreCase("img")))
						{
							isWithin = true;
							break;
						}
					}
				}
			}
			
			// Test jeste zda nahodou url neni jiz ulozen v arraylistu links (s protokolem i bez nej)
			if(!links.contains(url) && !links.contains("http://" + url) && !links.contains("https://" + url))
			{
				if(!isWithin)
				{
					links.add(url);
				}
			}

        }

		return links;
	}
	
	/**
	 * Prijima string, ktery v sobe muze, ale nemusi obsahovat znak &.
	 * 
	 * @param string retezec, ktery muze, ale nemusi obsahovat znak &.
	 * 
	 * @return       true, pokud retezec obsahuje &, jinak false
	 */
	public static boolean hasAmp(String string)
	{
		if(string.contains("&"))
		{
			return true;
		}
		
		return false;
	}

	/**
	 * Escapes each bare ampersand as "&amp;" for XML. Text read from a file keeps its entities, as
	 * the parsers do not decode them, so those stay as they are.
	 */
	public static String escapeBareAmp(String string)
	{
		return BARE_AMP_PATTERN.matcher(string).replaceAll("&amp;");
	}

	/**
	 * Prijima string, ktery v sobe muze, ale nemusi obsahovat HTML znacky.
	 * 
	 * @param string prijimany string, ktery muze a nemuze obsahovat znacky
	 * 
	 * @return       true, pokud retezec obsahuje znacky, jinak false
	 */
	public static boolean hasTags(String string)
	{
		if(string != null)
		{
			// find() accepts one tag anywhere, so even "a < b > c" counts as having tags.
			Matcher matcher = TAGS_PATTERN.matcher(string);
		
			return matcher.find();
		}
		
		return false;
	}
	
	/**
	 * Prevede <code>InputStream</code> na konecny <code>String</code> (radky jsou spojeny bez oddelovace).
	 * 
	 * @param stream  proud, ktery je potreba prevest
	 
	 * @return        retezec jiz slouzici pro praci, pri chybe <code>null</code>
	 */
	public static String inputStreamToString(InputStream stream)
	{
		try
		{
			// The reader uses the platform default charset; readLine strips line terminators and
			// lines are appended with no separator, so "a\nb" becomes "ab". The stream is not
			// closed here.
			InputStreamReader streamReader = new InputStreamReader(stream);
			BufferedReader reader = new BufferedReader(streamReader);
			String line;
			StringBuilder builder = new StringBuilder();
			
			while((line = reader.readLine()) != null)
			{
				builder.append(line);
			}
			
			return builder.toString();
		}
		catch(Exception e)
		{
			// Any failure while reading, including an I/O error, yields null.
			return null;
		}
	}
	
	/**
	 * Zjisti, zda je text v HTML formatu. Text se rozparsuje jako HTML dokument a vysledek pruchodu
	 * dokumentem se porovna s puvodnim textem.
	 * 
	 * @param string  testovany text
	 * 
	 * @return        true, pokud se vysledek lisi od puvodniho textu, jinak false
	 */
	public static boolean isHtml(String string)
	{
		if(string != null)
		{
			// The text is parsed as an HTML document and the document's text, trimmed, is compared
			// with the input: output that differs from the input in any way makes the text count
			// as HTML; a null string is never HTML.
			return !Jsoup.parse(string).text().equals(string);
		}
		
		return false;
	}
	
	/**
	 * Spoji retezce do jednoho retezce s oddelovacem mezi jednotlivymi retezci.
	 * 
	 * @param strings      spojovane retezce
	 * @param joinFlag     oddelovac mezi jednotlivymi spojenymi retezci
	 * 
	 * @return             spojeny retezec
	 */
	public static String join(final String[] strings, final String joinFlag)
	{
		// The separator goes only between items, so {"a", "b", "c"} with "," gives "a,b,c" and an
		// empty array gives "".
		StringBuilder builder = new StringBuilder();
		
		for(int i = 0; i < strings.length; i++)
		{
			builder.append(strings[i]);
			
			if(i < strings.length - 1)
			{
				builder.append(joinFlag);
			}
		}
		
		return builder.toString();
	}
	/**
	 * Odstrani z nazvu vse az po prvni znak |, # nebo ^ (vcetne), pokud neni na zacatku nazvu.
	 * 
	 * @param title nazev, ktery ma byt upraven
	 * 
	 * @return      nazev bez zacatecnich "#12|"
	 */
	public static String removeBeginningNumberFromTitle(String title)
	{
		if(title != null)
		{
			// Integer.MAX_VALUE means "no usable marker"; indexOf > 0 ignores a marker at index 0
			// as well as a missing one.
			int index = Integer.MAX_VALUE;
			int index2 = Integer.MAX_VALUE;
			int index3 = Integer.MAX_VALUE;
			
			if(title.indexOf("|") > 0)
			{
				index = title.indexOf("|");
			}
			
			if(title.indexOf("#") > 0)
			{
				index2 = title.indexOf("#");
			}
			
			if(title.indexOf("^") > 0)
			{
				index3 = title.indexOf("^");
			}
			
			// Picks the smallest of the three positions, i.e. the earliest marker after the first
			// character.
			if(index2 < index)
			{
				index = index2;
				if(index3 < index)
				{
					index = index3;
				}
			}
			else
			{
				if(index3 < index)
				{
					index = index3;
				}
			}
					
			if(index < Integer.MAX_VALUE)
			{
				// Everything up to and including the earliest marker is cut: in "#12|Name" the '#'
				// at 0 is ignored and '|' at 3 gives "Name"; a title without markers is returned
				// unchanged.
				title = title.substring(index + 1);
			}
		}
		
		return title;
	}
	
	/**
	 * Smaze z HTML obrazky.
	 * 
	 * @param html HTML, ze ktereho se odstranuji znacky <code>img</code>
	 * 
	 * @return     HTML bez znacek <code>img</code>
	 */
	public static String removeImgFromHTML(String html)
	{
		// Only the tag itself is removed; matching is case-sensitive and stops at the first '>',
		// with no '<' in between.
		Pattern pattern = Pattern.compile("<img[^<>]*>");
		Matcher matcher = pattern.matcher(html);
		
		return matcher.replaceAll("");
	}
	
	/**
	 * Vrati lokalni url daneho odkazu.
	 * 
	 * @param trackPath  cesta k tracku zpracovavajici odkaz
	 * @param link       odkaz, u ktereho je potreba zjistit jeho lokalni url, pokud takove ma
	 * 
	 * @return           lokalni url odkazu, pokud ma, jinak puvodni url
	 */
	public static String resolveLocalLink(String trackPath, String link)
	{
		// For a zipped track, a link naming an entry in the archive resolves to a path joined from
		// trackPath, the separator and the link.
		if(FileSystem.isTracksFileZipped(trackPath) && FileSystem.existsInZipFile(trackPath, link))
		{
			return FragmentTransactionHelper.joinPath(FragmentTransactionHelper.newStringBuilder(trackPath), File.separator, link);
		}
		
		// The local lookup runs before the URL test, so a link with a local match is resolved
		// locally even if it also looks like a URL.
		String local = FileSystem.getLocalPathForLink(trackPath, link);
		
		if(local != null)
		{
			return local;
		}
		else
		{
			Matcher matcherWeb = Patterns.WEB_URL.matcher(link);
			Matcher matcherMail = Patterns.EMAIL_ADDRESS.matcher(link);
			// matches() requires the whole link to be a URL or an address, which is then returned
			// unchanged.
			boolean isUrl = matcherWeb.matches();
			boolean isMail = matcherMail.matches();
			
			if(isUrl || isMail)
			{
				return link;
			}
			
			// As a last resort, the same lookup is called again with false as its third argument.
			return FileSystem.getLocalPathForLink(trackPath, link, false);
		}
	}
	
	/**
	 * Vrati seznam lokalnich odkazu daneho tracku.
	 * 
	 * @param trackPath  cesta k tracku zpracovavajici odkazy
	 * @param links      seznam odkazu, u kterych je hledan jejich pripadny lokalni zaznam
	 * 
	 * @return           seznam lokalnich odkazu
	 */
	public static ArrayList<String> resolveLocalLinks(String trackPath, ArrayList<String> links)
	{
		// Each input link yields exactly one output in the same order, so indices in both lists
		// correspond.
		ArrayList<String> localLinks = new ArrayList<>();
		
		for(int i = 0; i < links.size(); i++)
		{
			String localLink = Text.resolveLocalLink(trackPath, links.get(i));
			localLinks.add(localLink);
		}
		
		return localLinks;
	}
	
	/**
	 * Nastavi, podle instance pohledu, listener, ktery zobrazi dialog s odkazy.
	 * 
	 * @param themeWrapperContext  zabaleny kontext s theme
	 * @param view                 pohled, kterych se tyka dany listener
	 * @param links                seznam odkazu ze zobrazovaneho tracku
	 */
	public static void setLinksOnClickListener(final ContextThemeWrapper themeWrapperContext, View view, final ArrayList<String> links)
	{
		// A TextView opens the links dialog on click; any other view type besides WebView gets no
		// listener.
		if(view instanceof TextView)
		{
			view.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					Dialog.showLinksDialog(themeWrapperContext, links);
				}
			});
		}
		else if(view instanceof WebView)
		{
			// On a WebView the dialog opens on every ACTION_UP; returning false lets the WebView
			// still handle the touch itself.
			view.setOnTouchListener(new View.OnTouchListener()
			{
				@Override
				public boolean onTouch(View v, MotionEvent event)
			    {
					if(MotionEvent.ACTION_UP == event.getAction()) 
			        {
						Dialog.showLinksDialog(themeWrapperContext, links);
			        }
			        
			        return false;
				}
			});
		}
	}
	
	/**
	 * Odstrani z daneho <code>CharSequence</code> mezery a dalsi bile znaky na zacatku a na konci.
	 * 
	 * @param sequence   kterou je potreba oriznout od mezer
	 * 
	 * @return           orizlou <code>CharSequence sequence</code>
	 */
	public static CharSequence trim(CharSequence sequence)
	{
		// Works on any CharSequence and uses Character.isWhitespace: "  ab \n" gives st = 2 and
		// len = 4, so "ab"; an all-whitespace input gives an empty sequence.
		int initLength = sequence.length();
		int len = initLength;
		int st = 0;

		while((st < len) && (Character.isWhitespace(sequence.charAt(st))))
		{
			st++;
		}
		while((st < len) && (Character.isWhitespace(sequence.charAt(len - 1))))
		{
			len--;
		}

		return sequence.subSequence(st, len);
	}
		
	/**
	 * XORuje znaky retezce zadanym klicem.
	 * 
	 * @param encrypt  vstupni text
	 * @param key      klic, se kterym se XORuji znaky daneho retezce
	 * 
	 * @return         vysledny text
	 */
    public static String xorString(String encrypt, int key)
    {
        char[] chars = encrypt.toCharArray();
        
        for(int i = 0; i < chars.length; i++)
        {
            // The compound XOR narrows the result back to char, so only the low 16 bits of key
            // matter; applying the same key twice restores the input.
            chars[i] ^= key;
        }
        
        return String.valueOf(chars);
    }
    
}
