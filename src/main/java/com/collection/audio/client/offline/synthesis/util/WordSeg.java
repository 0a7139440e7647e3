/*
 * Splits a string into runs of ASCII letters and digits, flagged English, and runs of other
 * characters, with whitespace and punctuation as boundaries. segWord builds a WordSeg that holds
 * the input and fills its ordered entry list. getLength and getCNLength then sum over that list.
 * isPunctuation decides which characters end a run, and join formats the entries for toString.
 */
package com.collection.audio.client.offline.synthesis.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

public class WordSeg {
	
	private String raw;
	List<WordSegEntry> segs = new ArrayList<WordSeg.WordSegEntry>();

	
	public String getRaw() {
		return raw;
	}
	public void setRaw(String raw) {
		this.raw = raw;
	}
	
	public List<WordSegEntry> getSegs() {
		return segs;
	}
	
	/**
	 * Sums the entry lengths after segWord has stripped whitespace, so dropped symbols and
	 * separators are not counted.
	 */
	public int getLength(){
		int len=0;
		for(WordSegEntry s : segs){
			len+=s.word.length();
		}
		return len;
	}
	
	/**
	 * Same sum as getLength but skips English entries. For example, entries "abc" and "中文" give 2.
	 */
	public int getCNLength(){
		int len = 0;
		for(WordSegEntry s : segs){
			if(s.isEnglish){
				continue;
			}
			len+=s.word.length();
		}
		return len;
	}
	
	@Override
	public String toString(){
		return join(segs, "\r\n")+"\n"+"\nlenOfEnglish="+getLength() + "\n 中文长度="+getCNLength();
	}
	
	public static String join(Collection collection, String delim){
		return join(collection.toArray(new Object[collection.size()]), delim);
	}
	
	/**
	 * Puts delim between neighbours but not after the last element. A null delim just
	 * concatenates, and an empty array gives an empty string.
	 */
	public static String join(Object[] array, String delim){
		StringBuilder buff = new StringBuilder();
		for(int i=0;i<array.length;i++){
			buff.append(array[i]);
			if(delim!=null){
				if(i<array.length-1){
					buff.append(delim);
				}
			}
		}
		return buff.toString();
	}
	
	/**
	 * Without flags \p{Punct} matches only ASCII punctuation, so non-ASCII symbols rely on the
	 * fixed list below.
	 */
	static private Pattern p = Pattern.compile("\\p{Punct}");
	
	public static boolean isPunctuation(char c){
		if(p.matcher(String.valueOf(c)).matches()){
			return true;
		}
		// The list also contains newline and space, but segWord handles characters up to 32 before
		// it calls this method.
		String zhPunct = "\u3001\uff0c\uff1a\uff1b\u3002\uff01\uff1f\n\uff5b\uff5d\uff08\uff09\u3014\u3015\uff1c\uff1e\u3008\u3009\u300a\u300b\uff3b\uff3d\u300c\u300d\u300e\u300f\u3016\u3017\u3010\u3011\n\uff20\uff03\uff05\uff0a\uff06\uff0b\uff1d\u00b1\u00d7\u00f7"
				+ "\uff5e\uff0d\u2014\u2015\uff3f\u2014\u2500\u2501\uffe3\u2025\u2026\u2508\u2504\u2505\u2509\u2506\u2507\u250a\u250b\uff5c\ufe31\u2502\u2503\u2225\uff3c\uff0f\u2215\n\u2018\u2019\u201c\u201d\uff02\uff07\u2035\u2032\u301d\u2033\u02ca\u02cb\n\uff04\uffe1\uffe5\u2030\u00a7\u2116\u00b0\u2103\u2109\u2105\n\uff3e\u02c7"
				+ "\u00a8\uff40\u00b0\u00a4\u3003\n\u2642\u2640 \uffe0\u00a4\u203b\u2573\n\u221f\u2252\u2266\u2267\u22bf\u2227\u2228\u2211\u220f\u222a\u2229\u2208\u2237\u221a\u22a5\u2225\u2220\u2312\u2299\u222b\u222e\u2261\u224c\u2248\u223d\u221d\u2260\u226e\u226f"
				+ "\u2264\u2265\u221e\u2235\u2234\n\u2606\u2605\u25cb\u25cf\u25ce\u25c7\u25c6\u25a1\u25a0\u25b3\u25b2\u25bd\u25bc\u2609\n\u3013\u25e2\u25e3\u25e4\u25e5\u2594\u2581\u2582\u2583\u2585\u2587\u2588\u2589\u2593\u258a\u258b\u258c\u258d\u258e\u258f\u2595\n\u2192\u2190\u2191\u2193\u2196\u2197\u2198\u2199"
				+ "\n\u256d\u256e\u2570\u256f\n\ufe35\ufe36\ufe39\ufe3a\ufe3f\ufe40\ufe3d\ufe3e\ufe41\ufe42\ufe43\ufe44\ufe3b\ufe3c\ufe37\ufe38\n\u2550\u2551\u2552\u2553\u2554\u2555\u2556\u2557\u2559\u255a\u255b\u255c\u255d\u255e\u255f\u2560\u2561\u2562\u2563\u2564\u2565"
				+ "\u2566\u2567\u2568\u2569\u256a\u256b\u256c\u3012\n\u250c\u250d\u250e\u250f\u2510\u2511\u2512\u2513\u2514\u2515\u2516\u2517\u2518\u2519\u251a\u251b\u251c\u251d\u251e\u251f\u2520\u2521\u2522\u2523\u2524\u2525\u2526\u2527\u2528\u2529\u252a\u252b\u252c\u252d\u252e\u252f\u2530\u2531"
				+ "\u2532\u2533\u2534\u2535\u2536\u2537\u2538\u2539\u253a\u253b\u253c\u253d\u253e\u253f\u2540\u2541\u2542\u2543\u2544\u2545\u2546\u2547\u2548\u2549\u254a\u254b\n";
		if(zhPunct.contains(String.valueOf(c))){
			return true;
		} else {
			return false;
		}
	}
	
	public static WordSeg segWord(String word){
		WordSeg seg = new WordSeg();
		seg.setRaw(word);
		List<WordSegEntry> segs = seg.getSegs();
		int type = 0;  //0: none / after punctuation; 1: ASCII letter or digit; 2: other (e.g. Chinese)
		int startPos = 0,currPos=0;
		// startPos marks where the open run began, and type records its kind. A run becomes an
		// entry when a boundary ends it or when the type switches between 1 and 2. Example:
		// "abc中文,x" gives "abc" (English), then "中文" at the comma, then "x" after the loop.
		while(currPos < word.length()){
			char c = word.charAt(currPos);
			if(c<=32){ // whitespace or control
				// Whitespace closes only an English run. Inside a type-2 run it stays in the run
				// and is removed by the stripping loop below.
				if(type==1 && currPos>startPos){
					WordSegEntry e = new WordSegEntry();
					e.word = word.substring(startPos, currPos);
					e.isEnglish = type==1;
					segs.add(e);
					startPos = currPos+1;
				} else if(currPos==startPos){ // no run started yet
					startPos = currPos+1;
				}
			} else if(isPunctuation(c)){ // symbol
				// A symbol closes any open run and is dropped itself, because startPos moves past
				// it and type returns to 0.
				if(currPos>startPos&&type!=0){
					WordSegEntry e = new WordSegEntry();
					e.word = word.substring(startPos, currPos);
					e.isEnglish = type==1;
					segs.add(e);
				}
				startPos = currPos+1;
				type = 0;
			} else if((Character.isLetter(c)||Character.isDigit(c)) && c<127){ // ASCII letter or digit
				// Switching from other characters to ASCII emits the pending run. startPos stays
				// at currPos, so this character starts the new run.
				if(type==2&&currPos>startPos){
					WordSegEntry e = new WordSegEntry();
					e.word = word.substring(startPos, currPos);
					e.isEnglish = type==1;
					segs.add(e);
					startPos = currPos;
				}
				type = 1;
			} else {  // Chinese or other
				if(type==1&&currPos>startPos){
					WordSegEntry e = new WordSegEntry();
					e.word = word.substring(startPos, currPos);
					e.isEnglish = type==1;
					segs.add(e);
					startPos = currPos;
				}
				type = 2;
			}
			currPos++;
		}
		// Emits the run still open at the end of input. A trailing symbol leaves type at 0, so
		// nothing extra is added.
		if(startPos<word.length()&&type!=0){
			WordSegEntry e = new WordSegEntry();
			e.word = word.substring(startPos, word.length());
			e.isEnglish = type==1;
			segs.add(e);
		}
		// strip whitespace from non-English segments
		for(WordSegEntry e : segs){
			// Example: "你 好" stays one run because whitespace did not close it, and here it
			// becomes "你好".
			if(!e.isEnglish){
				e.word = e.word.replaceAll("\\s+","");
			}
		}
		return seg;
	}
	
	/**
	 * One run produced by segWord. isEnglish is true only for runs of ASCII letters and digits.
	 */
	public static class WordSegEntry{
		public String word;
		public boolean isEnglish;
		@Override
		public String toString(){
			return "[word-->"+word+"\tisEnglish-->"+isEnglish+"]";
		}
	}
}
