/*
 * Drives XML pull parsing for subclasses that declare what to capture through maps and overridable
 * hooks. The byte-array parseXml wraps a slice of the array in a pull parser. While it runs, it
 * exposes that slice through dataBuff, dataOffset and dataLength, and it hands off to
 * parseXml(XmlPullParser). That loop handles each event. An unconsumed start tag either starts a
 * child processor built by SCXmlMetaDataProcessorFactory from getTypesOfChildren, or fills that
 * tag's attribute map from getElementList. Text after a listed start tag goes into
 * getTextHolderTags. A processor stops at its getOuterMostTag end tag, so the parent resumes after
 * the child element.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

import jp.co.welrirel.util.logger.Logger;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;

public abstract class SCXmlMetaDataProcessor {

	/** 解析対象の入力ストリーム */
	private ByteArrayInputStream bais;

	/** バイト配列としてのバッファ */
	protected byte[] dataBuff = null;

	/** データバッファの基準位置 */
	protected int dataOffset = -1;

	/** データ長 */
	protected int dataLength = -1;

	/** 基準となる字下げ */
	private int initialDepth = 0;

	/**
	 * コンストラクタ
	 */
	public SCXmlMetaDataProcessor() {
	}

	/**
	 * HashMapオブジェクト型で保持された文字列オブジェクトのバッファを
	 * clear()に変わってnullクリアする。<br>
	 * 
	 * 配列リストの動的な拡張を想定していないアプリケーションでは有効
	 * 
	 * @param __map 解析対象のHashMap配列
	 */
	protected void clearStringMap(HashMap<String, String> __map) {

		// Keeps every key and nulls only the values, so parseAttribute can still check attribute
		// names against the keys and use size() as the expected count.
		Set<String> set = __map.keySet();
		Iterator<String> itr = set.iterator();

		while(itr.hasNext()) {
			__map.put(itr.next(), null);
		}
	}

	/** 属性込みのタグ一覧を設定する */
	public abstract void initializeAttributes();

	/** 各種属性を参照空のデータとして初期化する */
	public abstract void clearAttributes();

	/** オブジェクトの型を取得する */
	public abstract int getType();

	/**
	 * Default null captures no attributes; a subclass maps a tag name to a map whose keys are the
	 * accepted attribute names, which parseAttribute fills.
	 */
	public HashMap<String, HashMap<String, String>> getElementList() {
		return null;
	}

	/**
	 * Default null stores no text; a subclass returns a map whose keys are tag names, and parseXml
	 * writes the text that follows each such start tag under its name.
	 */
	public HashMap<String, String> getTextHolderTags() {
		return null;
	}

	/** 有効な属性値かどうかを判定する */
	public boolean isValidAttribute(String tag, String attr, String value, int cur_depth) {
		return true;
	}

	/**
	 * Maps a tag name to a type code for SCXmlMetaDataProcessorFactory; a start tag found here
	 * goes to a new child processor instead of attribute capture.
	 */
	public HashMap<String, Integer> getTypesOfChildren() {
		return null;
	}

	/**
	 * Called after a child processor returns so the parent can collect its results; parseXml
	 * ignores the returned value.
	 */
	public boolean onReturnedFromChild(String tag, SCXmlMetaDataProcessor proc) {
		return true;
	}

	/**
	 * タグの属性を解析する。
	 * 
	 * @param __xpp 属性を抱えたタグを指しているパーサ
	 * @param __map Attributeの解析対象で実際の解析結果を変数の参照先に格納する
	 * (参照渡しのため呼出側で結果を受け取る)
	 * 
	 * @return __mapがnullの場合はtrueを、属性を解析した場合はfalseを返す
	 */
	protected boolean parseAttribute(XmlPullParser __xpp, HashMap<String, String> __map) {

		// A null map means no attributes are expected, and nothing is read from the parser.
		if(null != __map) {
			int fixed_count = __map.size();
			int acq_count = __xpp.getAttributeCount();

			// A count mismatch is only logged; the attributes that are present are still
			// processed.
			if(fixed_count != acq_count) {
				Logger.e("ERROR", "INVALID ATTRIBUTE COUNT: expected=" + fixed_count + ", given=" + acq_count);
			}

			for(int i = 0; i < acq_count; i++) {
				String attr = __xpp.getAttributeName(i);
				String aval = __xpp.getAttributeValue(i);

				Logger.v("parseAttribute()", "attribute: in " + __xpp.getName() + " : " + attr + "=" + aval);

				// Only names already present as keys are stored, so the map never grows; with keys
				// {id, name} and attributes id=1, x=2, id becomes 1, x is logged, and name keeps
				// its old value.
				if(__map.containsKey(attr)) {
					__map.put(attr, aval);
				} else {
					Logger.e("parseAttribute()", "Unexpected attribute " + attr);
				}
			}

			return false;
		}

		return true;
	}

	/**
	 * XMLを解析します。<br>
	 * <br>
	 * @param __data 解析対象のデータ(バイナリ)
	 * @param __off 解析範囲の開始位置
	 * @param __len 解析範囲のバイト数
	 * 
	 * @return 正常に解析された場合はtrue、異常が生じた場合はfalse。
	 */
	public boolean parseXml(byte[] __data, int __off, int __len) {

		// Rejects a negative offset or length and any range past the end; with a 10-byte array,
		// off 8 and len 3 fail because 11 > 10.
		if(0 > __off || 0 > __len || __data.length < __off + __len) {
			return false;
		}

		XmlPullParserFactory factory;
		XmlPullParser xpp;

		bais = new ByteArrayInputStream(__data, __off, __len);

		try {
			factory = XmlPullParserFactory.newInstance();
			xpp = factory.newPullParser();
			// A null encoding lets the parser detect the encoding from the data.
			xpp.setInput(bais, null);
		} catch(XmlPullParserException xppe) {
			Logger.e(getClass().getName(), "cannot get the instance of XmlPullParser.");
			xppe.printStackTrace();
			return false;
		}

		// パース対象のバッファを保持しておく
		dataBuff = __data;
		dataOffset = __off;
		dataLength = __len;

		factory.setNamespaceAware(false);

		boolean ret = parseXml(xpp);

		// Reset after parsing whether it succeeded or not, so the caller's array is not held past
		// this call.
		dataBuff = null;
		dataOffset = -1;
		dataLength = -1;

		return ret;
	}

	/**
	 * @param __xpp 解析対象のXMLデータをXmlPullParserクラスに設定したもの
	 */
	public boolean parseXml(XmlPullParser __xpp) {

		// Lets the subclass build its maps before any event is handled; each child is a fresh
		// instance, so it starts from its own initial state.
		initializeAttributes();
		initialDepth = __xpp.getDepth();

		try {
			HashMap<String, HashMap<String, String>> target_list = getElementList();

			if(null != target_list) {
				Logger.v("parseXml", this.getClass().getName() + ": " + this.getElementList().toString());
			}

			// Starts from the current event instead of calling next(), so a child processor
			// handles the START_TAG that selected it, including that tag's attributes.
			int eventType = __xpp.getEventType();
			// Set by each start tag and cleared by any end tag, so text is tied only to an element
			// whose start tag came just before it; text after an end tag gets null.
			String last_tag_name = null;

			// END_DOCUMENT is handled in the loop, which then ends
			for (;;) {
				if(eventType == XmlPullParser.START_DOCUMENT) {
					System.out.println("Start document");
					onStartDocument(__xpp);
				} else if(eventType == XmlPullParser.END_DOCUMENT) {
					System.out.println("End document");
					onEndDocument(__xpp);
					break;
				} else if(eventType == XmlPullParser.START_TAG) {
					String tag_name = __xpp.getName();
					Logger.v(this.toString() + "parseXml", "Start tag " + tag_name);

					last_tag_name = tag_name;

					// タグに付加された属性を保持する

					if(false == onStartTag(__xpp)) {

						// Reached only when onStartTag returns false; a tag listed as a child type
						// takes priority over attribute capture for the same name.
						HashMap<String, Integer> __children = getTypesOfChildren();

						if((null != __children) && (__children.containsKey(tag_name))) {

							//子要素のプロセッサを作成する
							SCXmlMetaDataProcessor child_processor =
								SCXmlMetaDataProcessorFactory.getProcessor(
									__children.get(tag_name).intValue());

							// An unsupported type code gives null, and the tag then gets no
							// handling here, while its inner events flow through this loop.
							if(null != child_processor) {

								// 子要素の解析を実行する
								child_processor.parseXml(__xpp);

								// When the child returns, the parser sits on the child's outermost
								// end tag, and the next() below moves past it.
								onReturnedFromChild(tag_name, child_processor);
							}

						} else {
							if( (null != target_list) &&
								(target_list.containsKey(tag_name)) ){

								// The result is ignored; captured values land in the map held
								// inside target_list.
								parseAttribute(__xpp, target_list.get(tag_name));

							} else {

								Logger.v(toString() + "parseXml()", "A tag without attributes found : " + tag_name);
							}
						}
					}

				} else if(eventType == XmlPullParser.END_TAG) {
					System.out.println("End tag " + __xpp.getName());

					last_tag_name = null;

					// Stopping here leaves the parser on this end tag for the parent; with a null
					// outer tag the loop runs on to END_DOCUMENT.
					if(false == onEndTag(__xpp)) {
						String outer_tag = getOuterMostTag();

						if((null != outer_tag) && (outer_tag.equals(__xpp.getName()))) {
							break;
						}
					}

				} else if(eventType == XmlPullParser.TEXT) {

					if(false == onText(__xpp, last_tag_name)) {
						HashMap<String, String> text_holders = getTextHolderTags();

						// テキスト値を持つタグに対する処理
						if( (null != text_holders) && (text_holders.containsKey(last_tag_name)) ) {
							// Overwrites any earlier text stored under the same tag name.
							getTextHolderTags().put(last_tag_name, __xpp.getText());
							System.out.println("Text: " + __xpp.getText());
						}
					}
				}

				eventType = __xpp.next();
			}

		} catch(XmlPullParserException xppe) {
			xppe.printStackTrace();
			return false;
		} catch(IOException ioe) {
			ioe.printStackTrace();
			return false;
		} catch(Exception e) {
			// Catches everything else, including SCXmlProcessorException from the hooks, so a hook
			// can stop the parse and make it return false.
			e.printStackTrace();
			return false;
		}

		return true;
	}

	/**
	 * Default null gives no stop tag, so parsing continues to the end of the document.
	 */
	public String getOuterMostTag() {
		return null;
	}

	/**
	 * Hooks default to false, which lets parseXml run its own handling; returning true from
	 * onStartTag, onEndTag or onText skips it, and parseXml ignores the results of onStartDocument
	 * and onEndDocument.
	 */
	protected boolean onStartTag(XmlPullParser __xpp) throws SCXmlProcessorException {
		return false;
	}

	protected boolean onEndTag(XmlPullParser __xpp) throws SCXmlProcessorException {
		return false;
	}

	protected boolean onStartDocument(XmlPullParser __xpp) throws SCXmlProcessorException {
		return false;
	}

	protected boolean onEndDocument(XmlPullParser __xpp) throws SCXmlProcessorException {
		return false;
	}

	protected boolean onText(XmlPullParser __xpp, String __last_tag_name) throws SCXmlProcessorException {
		return false;
	}

	/** 現在のタグの字下げ段数を取得する*/
	public int getRelativeDepth(int __depth) {
		// For example, an initial depth of 2 and a current depth of 4 give 2.
		return (__depth - initialDepth);
	}
}
