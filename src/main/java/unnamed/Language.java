/*
 * Supplies localized and runtime strings by a packed int id, and wraps text into lines for a font.
 * An id keeps a text index in bits 0 to 15, a group in bits 16 to 22 and a release flag in bit 23.
 * Groups 0 to 6 read string tables loaded from .lng resources, and group 7 reads strings
 * registered at runtime with addString. init reads the /ldf settings and loads the groups that
 * textGroupModes and the wanted-group bits allow. File-based lookups in getString only work after
 * init.
 */
package unnamed;

import game.HG;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Font;

public final class Language {

    /**
     * Characters that end a word in wrapText; when one of them overflows the row, the row ends and
     * that character is dropped.
     */
    public static final char[] spaceChars = new char[] {
        ' ', 0x00A0, '\t'
    };

    /**
     * Characters after which wrapText may end a row; they stay at the end of that row.
     */
    public static final char[] breakChars = new char[] {
        '-', '.', ',', '/'
    };

    private static String languageCode;
    private static String[][] texts = null;
    /**
     * Bit n, set or cleared by setGroupLoaded, marks group n as wanted; loadAllGroups loads or
     * drops tables according to these bits.
     */
    private static int loadedGroups = 0;
    private static byte version;
    private static byte textEncoding;

    /**
     * Group 7 strings, indexed by the low 16 bits of their id. A released slot holds null and is
     * reused by the next addStringWithFlag.
     */
    private static Vector dynamicStrings = new Vector();

    /**
     * Lookups go in this order: fixed ids, then group 7 runtime strings, then file tables. Before
     * init has created texts, file ids give null, and a group number beyond the table gives an
     * error message. An index outside a loaded table gives an empty string, and a null entry or a
     * runtime id outside the vector gives the text "null".
     */
    public static String getString(int index) {
    	// Id 0 depends on the screen on top of HG's stack: state id 0 gets a fixed title, and any
    	// other state gets an empty string.
    	if (index == 0) {
	    	if (HG.screenStack[HG.stackTop].stateId == 0) {
	    		return "\u75AF\u72C2\u8BCA\u6240";
	    	} else {
	    		return "";
	    	}
	    }
	    
	    // These fixed ids are answered before decoding, so they work even before init. 10000 would
	    // otherwise decode as group 0, index 10000.
	    if (index == 10000) {
	    	return "crazyhospital";
	    } else if (index == 0x19) {
	    	return "\u66F4\u591A\u6E38\u620F";
	    } else if (index == 0x39) {
	    	return "(\u56FD\u9645\u5927\u4F5C)\u75AF\u72C2\u8BCA\u6240-\u6B63\u7248\n\u53D1\u884C\u5546\uFF1A\u793A\u4F8B\u516C\u53F8\n\u5BA2\u670D\u7535\u8BDD\uFF1A000-00000000\n\u90AE\u7BB1\uff1a\nservice@publisher.example\n\u66F4\u591A\u8BE6\u60C5\u8BF7\u8BBF\u95EE\nwww.publisher.example";
	   	}
	   	
	    // Example: 0x810005 gives group (0x810005 & 0x7F0000) >> 16 = 1 and index 5, with bit 23
	    // set. 0x70002 is runtime string 2 with no release flag.
	    int id = index & 0xFFFF;
        int group = (index & 0x7F0000) >> 16;
        if (group == 7) {
            if (id < 0 || id >= dynamicStrings.size()) {
                return "null";
            }

            String text = (String) dynamicStrings.elementAt(id);
            // With bit 23 set, reading a runtime string frees its slot. A later read of the same
            // id then finds null or a string that has since reused the slot.
            if ((index & 0x800000) != 0)
                releaseString(index);
            return text;
        } else {
            if (texts == null)
                return null;
        
            if (group < 0 || group >= texts.length)
                return "Illegal macrogroup (" + group + ")";

            // A missing table is loaded here only for mode 4. If that load succeeds, the lookup
            // runs again by recursion; if it fails, the result is an empty string.
            if (texts[group] == null) {
                if (GameConstants.textGroupModes[group] != 4)
                    return "";

                loadGroup(group);
                return texts[group] == null ? "" : getString(index);
            } else {
                if ((id >= 0) && (id < texts[group].length)) {
                     String text = texts[group][id];
                     if (text == null)
                             return "null";
                     else
                         return text;
                } else {
                    return "";
                }
            }
        }
	}

	/**
	 * Reads /ldf: a version byte, an encoding byte and, only when that byte is 1, a length byte
	 * followed by that many bytes forming the language code. Any exception falls back to the code
	 * EN.
	 */
	private static void loadConfig() {
	    DataInputStream dis = null;
	    try {
	        dis = new DataInputStream(AppUtil.openResource("/ldf"));
	        version = dis.readByte();
	        textEncoding = dis.readByte();
	
	        if (textEncoding == 0x01) {
	            byte[] langBytes = new byte[dis.read()];
	            dis.readFully(langBytes);
	            languageCode = new String(langBytes);
	        }
	     } catch (Exception ex) {
	        HG.logError(ex, "Language.loadConfig() setting default language: EN");
	        languageCode = "EN";
	     } finally {
	        try { dis.close(); } catch (Exception ex) { HG.logError(ex, "Language.loadConfig()"); }
	     }
	}

    public static void init() {
    	loadConfig();

        // An encoding byte of 0 leaves texts null, so getString returns null for every file-based
        // id.
        if (textEncoding == 0) {
            return;
        }

        // One slot per group 0 to 6, matching textGroupNames; group 7 lives in dynamicStrings
        // instead.
        texts = new String[7][];

        loadAllGroups();
    }
        /**
         * Only sets or clears the wanted bit; tables change on the next loadAllGroups call.
         */
        public static final void setGroupLoaded(int group, boolean set) {
            if (set)
                    loadedGroups |= (1 << group);
            else
                    loadedGroups &= ~(1 << group);
        }

        /**
         * Reports whether the table is in memory, not the wanted bit, so it is true for a loaded
         * mode-1 group whose bit is clear.
         */
        public static boolean isGroupLoaded(int group) {
            if (texts[group] != null) {
                return true;
            }

            return false;
        }
        /**
         * Brings memory in line with the wanted bits and needs texts to exist, so init must have
         * run with a nonzero encoding. A missing table loads when its mode is 1, or when its bit
         * is set and its mode is not 0. A present table is dropped when its bit is clear and its
         * mode is not 1. Example: with only bit 2 set, MAIN, GAME and HELP are loaded, while
         * POINTER, SMALL, STORY and TUTORIAL stay out.
         */
        public static void loadAllGroups() {
            for (int i = 0; i < 7; ++i) {
            	boolean loaded = (loadedGroups & (1 << i)) != 0;
                
                if (texts[i] == null) {
                	if (loaded && GameConstants.textGroupModes[i] != 0 ||
                			(GameConstants.textGroupModes[i] == 1)){
	                	loadGroup(i);
	                }
                } else if (!loaded && GameConstants.textGroupModes[i] != 1) {
                    texts[i] = null;
                }
            }
        }

        private static final void loadGroup(int group) {
            texts[group] = readTexts("/" + languageCode + "." + GameConstants.textGroupNames[group] + ".lng");
        }

        /**
         * @param filename resource path of the text file
         */
        private static String[] readTexts(String filename) {
            String[] texts = null;
            DataInputStream dis = null;

            try {
                // Layout: a two-byte version, one encoding byte, a two-byte count, then count + 1
                // two-byte offsets, then the text bytes. Each two-byte value is built by
                // AppUtil.packShortSwapped from two successive bytes.
                dis = new DataInputStream(AppUtil.openResource(filename));
                // file version, not used
                AppUtil.packShortSwapped(dis.read(), dis.read());
                final int encoding = dis.read();
                final int count = AppUtil.packShortSwapped(dis.read(), dis.read());
                // The extra offset marks where the last text ends, so text i spans offsets[i] to
                // offsets[i + 1]. Offsets 0, 4, 9 describe two texts of 4 and 5 bytes.
                int[] offsets = new int[count + 1];
                texts = new String[count];

                for (int i = 0; i < offsets.length; ++i) {
                    offsets[i] = AppUtil.packShortSwapped(dis.read(), dis.read());
                }

                for (int i = 0; i < texts.length; ++i) {
                    final int length = offsets[i + 1] - offsets[i];
                    byte[] bytes = new byte[length];

                    // Texts are stored back to back, so reading exactly length bytes leaves the
                    // stream at the start of the next text; the offsets are never used to seek.
                    dis.readFully(bytes, 0, length);

                    texts[i] = decodeText(bytes, length, encoding);
                }
            } catch (Exception ex) {
                HG.logError(ex, "Language.loadTexts()");
            } finally {
                try { dis.close(); } catch (Exception ex) { HG.logError(ex, null); }
            }

            return texts;
        }

        /**
         * Turns raw bytes into a String by encoding. 0 uses the platform default charset. 1 builds
         * one char from each byte pair through AppUtil.packShort, passing the second byte first;
         * an odd trailing byte is skipped. 2 is read as modified UTF-8. Carriage returns then
         * become newlines, so wrapText treats them as line breaks.
         */
        private static String decodeText(byte[] bytes, int length, int encoding) throws IOException {
            String text = null;

            switch (encoding) {
                case 0x00/*LANGUAGE_ENCODING_SINGLE_BYTE*/:
                    text = new String(bytes);
                    bytes = null;
                    break;

                case 0x01:
                    StringBuffer result = new StringBuffer(length / 2);

                    for (int i = 0; i < length - 1; i += 2) {
                        result.append((char) AppUtil.packShort(bytes[i + 1], bytes[i]));
                    }

                    text = result.toString();
                    result = null;
                    bytes = null;
                    break;
                    
                case 0x02:
                    // readUTF expects a two-byte big-endian length before the data, so one is
                    // prepended here: 300 bytes get the prefix 0x01, 0x2C.
                    byte[] bytesFixed = new byte[bytes.length + 2];
                    bytesFixed[0] = (byte) (length >>> 8);
                    bytesFixed[1] = (byte) (length);

                    System.arraycopy(bytes, 0, bytesFixed, 2, length);

                    try {
                        text = (new DataInputStream(new ByteArrayInputStream(bytesFixed))).readUTF();
                    } catch (Exception ex) {
                        HG.logError(ex, "Language.decodeString()#LANGUAGE_ENCODING_UTF8");
                    }

                    bytes = null;
                    bytesFixed = null;
                    break;
            }
            return text.replace('\r', '\n');
        }

            /**
             * Splits text into rows no wider than width pixels in the given font. line holds text
             * already committed to the current row, with width sWidth. word holds the characters
             * since the last break point, with width lastWidth, and moves into line only at a
             * break point. '|' marks an optional hyphen, '\\' makes the next character literal and
             * '\n' forces a new row. A word too wide for any row is cut where it overflows.
             */
            public static String[] wrapText(String text, Font font, int width) {
            char[] source = text.toCharArray();

            int i;

            int sWidth, lastWidth;
            boolean parse;
            boolean needSpace, needBreak, needHyp;
            Vector lineFinal = new Vector();
            StringBuffer line = new StringBuffer();
            StringBuffer word = new StringBuffer();
            i = 0;
            lastWidth = 0;
            sWidth = 0;
            parse = false;
            needSpace = false;
            needBreak = false;
            needHyp = false;

            while (i < source.length) {
                char ch = source[i];
                // A character after a backslash skips all special handling, so it is neither a
                // marker nor a space or break point.
                if (parse) {
                	parse = false;
                } else {
                    switch (source[i]) {
                        case '|':
                            // soft hyphen: the line may be broken here with a '-'
                            int charWidth = font.charWidth('-');
                            // The word is committed only if it and a '-' still fit, and needHyp
                            // records the spot. If they do not fit and an earlier spot exists, the
                            // row closes there with '-', and this '|' is checked again on the new
                            // row without advancing i.
                            if(word.length() > 0) {
                                if (sWidth + lastWidth + charWidth <= width) {
                                    line.append(word);
                                    sWidth += lastWidth;
                                    needHyp = true;
                                    word.delete(0, word.length());
                                    lastWidth = 0;
                                }  else {
                                    if(needHyp) {
	                                    line.append('-');
	                                    lineFinal.addElement(line.toString());
	                                    line.delete(0, line.length());

	                                    sWidth = 0;
	                                    needHyp = false;
	                                    continue;
                                    }
                                }
                            }
                            i++;
                            continue;
                        
                        case '\\':
                        	// the next character is taken literally
                        	parse = true;
                        	i++;
                        	continue;
                        // A forced break commits the pending word, ends the row even when it is
                        // empty, and clears every flag.
                        case '\n':
                            line.append(word);
                            lineFinal.addElement(line.toString());
                            line.delete(0, line.length());
                            word.delete(0, word.length());
                            
                            lastWidth = 0;
                            sWidth = 0;
                            needSpace = false;
                            needBreak = false;
                            needHyp = false;
                            
                            i++;
                            continue;
                    	default:
							for (int j = 0; j < spaceChars.length; ++j)
								if (source[i] == spaceChars[j]) {
									needSpace = true;
									break;
								}
							for (int j = 0; j < breakChars.length; ++j)
								if (source[i] == breakChars[j]) {
									needBreak = true;
									break;
								}
							break;
					}
                }
                    
                int charWidth = font.charWidth(source[i]);
                if (sWidth + lastWidth + charWidth > width) {
                    // The overflowing character is a space, so the row ends here and the space is
                    // skipped instead of starting the next row.
                    if (needSpace) {
                        line.append(word);
                        lineFinal.addElement(line.toString());
                        
                        line.delete(0, line.length());
                        word.delete(0, word.length());
                        
                        lastWidth = 0;
                        sWidth = 0;
                        needSpace = false;
                        needBreak = false;
                        needHyp = false;
                        i++;
                        continue;
                    } else {
                        // The row closes at the last '|' spot with a hyphen. i is not advanced, so
                        // the same character is checked again against the now empty row.
                        if (needHyp && (!needBreak || word.length() > 0)) {
                            line.append('-');
                            lineFinal.addElement(line.toString());
                            line.delete(0, line.length());

                            sWidth = 0;
                            needHyp = false;
                            
                            continue;
                        } else {
                            // The pending word plus this character fits on an empty row, so only
                            // the committed text is emitted and the word carries over. Example:
                            // width 50, committed 40, word 8 and char 6 overflow, but 8 + 6 fits.
                            if (lastWidth + charWidth <= width) {
                                lineFinal.addElement(line.toString());
                                line.delete(0, line.length());
                                    
                                sWidth = 0;
                            }
                            else {
                                // The word alone is too wide for any row, so it is emitted as its
                                // own row, cut before this character, which then starts the next
                                // word.
                                if (line.length() > 0) {
                                    lineFinal.addElement(line.toString());
                                    line.delete(0, line.length());
                                    
                                    sWidth = 0;
                                }
                                if (word.length() > 0) {
                                    line.append(word);
                                    lineFinal.addElement(line.toString());
                                    line.delete(0, line.length());

                                    word.delete(0, word.length());

                                    lastWidth = 0;
                                    
                                    sWidth = 0;
                                }
                            }
                        }
                    }
                }

                word.append(source[i]);
                lastWidth += font.charWidth(source[i]);
                
                // A space or break character closes the word, allowing a split after it on a later
                // overflow.
                if (needBreak || needSpace) {
                    line.append(word);
                    sWidth += lastWidth;
                    
                    word.delete(0, word.length());
                    
                    lastWidth = 0;
                    
                    needSpace = false;
                    needBreak = false;
                    needHyp = false;
                }
                
                i++;
            }
            
            // The last row is added only if it holds text, so empty input or text ending in a
            // newline adds no trailing empty row.
            if (line.length() + word.length()  > 0) {
                lineFinal.addElement(line.append(word).toString());
            }
            String[] outLine = new String[lineFinal.size()];
            lineFinal.copyInto(outLine);
            return outLine;
        }


	/**
	 * Replaces each {key} found in values with the mapped string and leaves unknown keys as
	 * written. Braces are scanned from the end backward, so every earlier replacement lies to the
	 * right. For keys without nested braces, the key can therefore be cut from the original text
	 * at unchanged positions. The original object is returned when nothing was replaced. Example:
	 * "Score: {score}" with score mapped to "120" gives "Score: 120".
	 */
	public static String expandPlaceholders(String text, Hashtable values) {
	    if (text.indexOf('{') != -1) {
	        StringBuffer source = new StringBuffer(text);

	        boolean replaced = false;

	        loop:
	        for (int i = source.length(); --i >= 0;) {
	            if (source.charAt(i) == '{') {
	                for (int j = source.length(), k = i; k < j; ++k) {
	                    if (source.charAt(k) == '}') {
	                        String item = (String) values.get(text.substring(i + 1, k));

	                        if (item != null) {
	                            source.delete(i, k + 1);
	                            source.insert(i, item);

	                            replaced = true;
	                        }

	                        continue loop;
	                    }
	                }
	            }
	        }

	        return replaced ? source.toString() : text;
	    } else return text;
	}
        /**
         * Adds this string to the game engine so that its text can be later used. The string
         * is released after its first read.
         * @param str String to be stored
         * @return ID of this string
         */
        public static int addString(String str) {
        	return addStringWithFlag(str, true);
        }
        
        /**
         * Adds this string to the game engine so that its text can be later used
         * @param str String to be stored
         * @param releaseOnRead true if the string should be released after its first read
         * @return ID of this string
         */
        public static int addStringWithFlag(String str, boolean releaseOnRead) {
        	int releaseFlag = releaseOnRead ? 0x800000 : 0;
        	byte group = 7;
        	
        	int uid = dynamicStrings.size();
        	
        	// The first empty slot is reused. Only when none is free does the string go at the
        	// end, where uid already equals the old size.
        	for (uid = 0; uid < dynamicStrings.size(); ++uid) {
        		if (dynamicStrings.elementAt(uid) == null) {
        			dynamicStrings.setElementAt(str, uid);
        			
        			// Example: slot 3 with the release flag gives 7 << 16 | 0x800000 | 3 =
        			// 0x870003.
        			return (group << 16 | releaseFlag | uid);
        		}
        	}
        	
        	dynamicStrings.addElement(str);
        	
        	return (group << 16 | releaseFlag | uid);
        }
        
        /**
         * Removes this string from memory
         * @param stringId ID of this string (use addString to get it)
         */
        public static void releaseString(int stringId) {
        	// Ids of other groups or outside the vector are ignored. The slot is set to null
        	// rather than removed, so later ids keep their positions.
        	int id = stringId & 0xFFFF;
        	int group = (stringId & 0x7F0000) >> 16;

        	if (group != 7 || id < 0 || id >= dynamicStrings.size())
        		return;

    		dynamicStrings.setElementAt(null, id);
    		
        }
}
