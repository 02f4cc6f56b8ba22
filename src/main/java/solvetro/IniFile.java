/*
 * Keeps INI-style settings in memory as named sections of key/value strings, with both levels
 * sorted by name through nested TreeMaps. LoadFile replaces the whole map with what it parses from
 * the UTF-8 file named by FileName, and SaveFile rewrites that file from the map, so FileName must
 * be set before either. In between, the ReadData and WriteData overloads get and put values.
 * Numbers and booleans pass through their string form, and CR and LF can optionally be swapped for
 * placeholder tokens so multi-line values fit on one line. Load and save report any failure as
 * false instead of throwing.
 */
package solvetro;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStreamReader;
import java.io.OutputStreamWriter;
import java.util.Iterator;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.PatternSyntaxException;

public class IniFile {

	/**
	 * Section name to section; each section maps a key to its value as stored, with CR and LF
	 * still in token form if they were encoded.
	 */
	private TreeMap<String, TreeMap<String, String>> SectionList = new TreeMap<>();
	/**
	 * Starts empty, so with no name set LoadFile finds no file and returns false.
	 */
	public String FileName = new String();

	
	//パブリック コンストラクタ
	public IniFile() {
	}
	
	
	//マジックナンバーエンコード用の文字列
	public static final String ABSTRACT_CR = "%CR%";
	/**
	 * WriteData turns each LF into this token and ReadData turns it back, alongside ABSTRACT_CR
	 * for CR.
	 */
	public static final String ABSTRACT_LF = "%LF%";
	
	//改行コード
	public static final Character CR = '\r';
    public static final Character LF = '\n';
	

	
	//ファイルを読み込み
	public boolean LoadFile() {

		try {
			
			File Source = new File(FileName);
			// A missing file returns false and leaves the current sections untouched, because
			// clearing happens only after this check.
			if(!Source.exists()) {
				return false;
			}
			Source = null;
			
			FileInputStream fis = new FileInputStream(FileName);
			InputStreamReader ir = new InputStreamReader(fis, "UTF-8");
			BufferedReader br = new BufferedReader(ir);

			String msg;
			int Index1, Index2; 
			TreeMap<String, String> Section = null;

			
			// A load replaces the sections rather than merging with them; if reading fails after
			// this point, the map keeps only what was parsed so far.
			SectionList = null; 
			SectionList = new TreeMap<>();
			
			while(br.ready()) {
			
				//1行読み込み
				msg = br.readLine();
				if(msg == null) {
					continue;
				}
				if(msg.isEmpty()) {
					continue;
				}
				if(msg.startsWith(";")) {
					continue;
				}
				
				//セクションを取得中の場合
				Index1 = msg.indexOf("[");
				Index2 = msg.indexOf("]", Index1);
				// Until the first header is seen, every line takes this branch, so key lines
				// before any section are ignored. Only a line that starts with "[" is a header, so
				// a key line such as "k = [x]" keeps its value.
				if(msg.trim().startsWith("[") && Index2 != -1 || Section == null) {
					// Requires "[" before "]", so "[Video]" gives section "Video". A repeated
					// header starts a fresh map that replaces the earlier section of that name.
					if(Index1 < Index2) {

						//セクション名
						msg = msg.substring(Index1+1, Index2);
						Section = new TreeMap<>();
						SectionList.put(msg, Section);
					}

				//キーを取得する場合
				} else {
					
					// Splits at the first "=", so "path = a=b" stores key "path" with value "a=b".
					// A later line with the same key overwrites it, and a line without "=" is
					// skipped.
					Index1 = msg.indexOf("=");
					if(Index1 == -1) {
						continue;
					}
					
					String Key = msg.substring(0, Index1).trim();
					String Value = msg.substring(Index1+1).trim();
					Section.put(Key, Value);
				}
				
				
			}
			
			fis.close();
			ir.close();
			fis.close();
			
			return true;
			
		} catch(Exception e) {
			return false;
		}
	}
	
	
	//ファイル保存
	public boolean SaveFile() {

		try {
			
			// The file is rewritten in full from the map, so ";" comment lines that LoadFile
			// skipped are not kept.
			File Dest = new File(FileName);
			if(Dest.exists()) {
				Dest.delete();
			}
			Dest = null;
			
			FileOutputStream fos = new FileOutputStream(FileName);
			OutputStreamWriter ow = new OutputStreamWriter(fos, "UTF-8");
			BufferedWriter bw = new BufferedWriter(ow);

			Map.Entry entry;
			Iterator it, it2;
			String Key, Value;
			TreeMap<String, String> Section = null;

			// Sections and keys are written in TreeMap order, sorted by String natural order, and
			// each section ends with a blank line, which LoadFile skips.
			it = SectionList.entrySet().iterator();
			while(it.hasNext()){
				entry = (Map.Entry)it.next(); 
				Key = (String)entry.getKey();
				bw.write("["+ Key +"]");
				bw.newLine();
				
				Section = (TreeMap<String, String>)entry.getValue();
				it2 = Section.entrySet().iterator();
					
				while(it2.hasNext()){
					entry = (Map.Entry)it2.next();
					Key = (String)entry.getKey();
					Value = (String)entry.getValue();
					// The spaces around "=" are trimmed off again by LoadFile, which also trims
					// the value itself.
					bw.write(Key +" = "+ Value);
					bw.newLine();
				}
				bw.newLine();
			}

			bw.close();
			ow.close();
			fos.close();
			
			return true;
			
		} catch(Exception e) {
			return false;
		}

	}
	

	
	//文字列取得
	public String ReadData(String Section, String Key, String DefaultValue, boolean IsDecode) {

		// Returns DefaultValue when the section or key is absent; an empty stored value is
		// returned as it is.
		TreeMap<String, String> Temp = SectionList.get(Section);
		if(Temp == null) {
			return DefaultValue;
		}
		
		String Value = Temp.get(Key);
		if(Value == null) {
			return DefaultValue;
		}
		
		//マジックナンバーデコード
		if(IsDecode) {
			// Both tokens are plain regex literals, so stored "a%CR%%LF%b" decodes to "a\r\nb".
			try {
				Value = Value.replaceAll(ABSTRACT_CR, CR.toString());
			} catch(PatternSyntaxException e) {
			}
			try {
				Value = Value.replaceAll(ABSTRACT_LF, LF.toString());
			} catch(PatternSyntaxException e) {
			}
			
		}
		
		return Value;
		
	}
	
	//数値取得
	public long ReadData(String Section, String Key, long DefaultValue, boolean IsDecode) {
		
		// The default goes through the string overload as text, so a missing entry parses back to
		// the default. A stored value that is not a valid long throws NumberFormatException.
		return Long.parseLong(ReadData(Section, Key, Long.valueOf(DefaultValue).toString(), IsDecode));
	}

	//数値取得
	public int ReadData(String Section, String Key, int DefaultValue, boolean IsDecode) {
		
		// Same scheme as the long overload with the int range; for example a stored "3000000000"
		// throws NumberFormatException.
		return Integer.parseInt(ReadData(Section, Key, Integer.valueOf(DefaultValue).toString(), IsDecode));
	}

	//数値取得
	public short ReadData(String Section, String Key, short DefaultValue, boolean IsDecode) {
		
		return Short.parseShort(ReadData(Section, Key, Short.valueOf(DefaultValue).toString(), IsDecode));
	}

	//数値取得
	public byte ReadData(String Section, String Key, byte DefaultValue, boolean IsDecode) {
		
		return Byte.parseByte(ReadData(Section, Key, Byte.valueOf(DefaultValue).toString(), IsDecode));
	}

	//数値取得
	public float ReadData(String Section, String Key, float DefaultValue, boolean IsDecode) {
		
		return Float.parseFloat(ReadData(Section, Key, Float.valueOf(DefaultValue).toString(), IsDecode));
	}

	//数値取得
	public double ReadData(String Section, String Key, double DefaultValue, boolean IsDecode) {
		
		return Double.parseDouble(ReadData(Section, Key, Double.valueOf(DefaultValue).toString(), IsDecode));
	}

	//論理値取得
	public boolean ReadData(String Section, String Key, boolean DefaultValue, boolean IsDecode) {
		
		// Any stored text other than "true", in any letter case, yields false rather than
		// throwing.
		return Boolean.parseBoolean(ReadData(Section, Key, Boolean.toString(DefaultValue), IsDecode));
	}
	

	//文字列書き込み
	public void WriteData(String Section, String Key, String Value, boolean IsEncode) {

		//マジックナンバーエンコード
		if(IsEncode && Value != null && !Value.isEmpty()) {
			// Null or empty values skip encoding; "a\r\nb" is stored as "a%CR%%LF%b".
			try {
				Value = Value.replaceAll(CR.toString(), ABSTRACT_CR);
			} catch(PatternSyntaxException e) {
			}
			try {
				Value = Value.replaceAll(LF.toString(), ABSTRACT_LF);
			} catch(PatternSyntaxException e) {
			}

		}

		// The first write to an unknown section creates it.
		TreeMap<String, String> Temp = SectionList.get(Section);
		if(Temp == null) {
			Temp = new TreeMap<>();
			SectionList.put(Section, Temp);
		}
		
		Temp.put(Key, Value);
		
	}
	
	//文字列書き込み
	public void WriteData(String Section, String Key, long Value, boolean IsEncode) {
		// int and short arguments reach this overload by widening, and float arguments widen to
		// the double overload.
		WriteData(Section, Key, Long.toString(Value), IsEncode);
	}
	
	//文字列書き込み
	public void WriteData(String Section, String Key, double Value, boolean IsEncode) {
		WriteData(Section, Key, Double.toString(Value), IsEncode);
	}
	
	//文字列書き込み
	public void WriteData(String Section, String Key, boolean Value, boolean IsEncode) {
		WriteData(Section, Key, Boolean.toString(Value), IsEncode);
	}
	
	
	//データを削除
	public void DeleteData(String Section, String Key) {

		TreeMap<String, String> Temp = SectionList.get(Section);
		if(Temp == null) {
			return;
		}
		
		// A missing section or key makes the call a no-op.
		if(Temp.get(Key) == null) {
			return;
		}
		
		Temp.put(Key, null);
		Temp.remove(Key);
			
	}
	
	//セクションを削除
	public void DeleteSection(String Section) {

		if(SectionList.get(Section) == null) {
			return;
		}
		
		SectionList.put(Section, null);
		SectionList.remove(Section);
			
	}
	
	
	//クリア
	public void Clear() {
		// Only the in-memory map is emptied; the file changes only on SaveFile.
		SectionList.clear();
	}
	
	
	//セクションの総数を取得
	public int getSectionCount() {
		return SectionList.size();
	}

	
}
