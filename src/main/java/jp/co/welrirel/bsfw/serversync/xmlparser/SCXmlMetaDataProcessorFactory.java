/*
 * Turns integer type codes into new SCXmlMetaDataProcessor instances for parseXml, which asks for
 * one when a start tag is listed in getTypesOfChildren. Only META_DATA_PROCESSOR_DL_LIST yields a
 * processor; any other code gives null, and the parent then leaves that element to its own event
 * loop.
 */
package jp.co.welrirel.bsfw.serversync.xmlparser;

import jp.co.welrirel.bsfw.serversync.firmware.SCSoftwareXmlProcessor;

public class SCXmlMetaDataProcessorFactory {

	public static final int META_DATA_PROCESSOR_DL_LIST = 1;
	public static final int META_DATA_PROCESSOR_SUBSCRIPTION = 2;
	public static final int META_DATA_PROCESSOR_TOPIC_INDEX = 3;
	public static final int META_DATA_PROCESSOR_ARCHIVE = 4;
	public static final int META_DATA_PROCESSOR_AUTHOR = 5;
	public static final int META_DATA_PROCESSOR_BRAND = 6;
	public static final int META_DATA_PROCESSOR_GENRE = 7;
	public static final int META_DATA_PROCESSOR_SERIES = 8;
	public static final int META_DATA_PROCESSOR_PUBLISHER = 9;
	public static final int META_DATA_PROCESSOR_CATEGORY = 10;
	public static final int META_DATA_PROCESSOR_LABEL = 11;
	public static final int META_DATA_PROCESSOR_PRODUCT = 12;
	public static final int META_DATA_PROCESSOR_CONTENT = 13;
	public static final int META_DATA_PROCESSOR_USER_DATA = 14;
	public static final int META_DATA_PROCESSOR_BOOK_INFO = 15;
	public static final int META_DATA_PROCESSOR_RECOMMEND = 16;

	/**
	 * プロセッサを作成します。
	 * 
	 * @param __type プロセッサの種類
	 * @return プロセッサ(対応していない種類の場合はnull)
	 */
	public static SCXmlMetaDataProcessor getProcessor(int __type) {

		SCXmlMetaDataProcessor ret_proc = null;

		switch(__type) {

			case META_DATA_PROCESSOR_DL_LIST:
				// A new instance per call, so each child element is parsed with fresh state.
				ret_proc = new SCSoftwareXmlProcessor();
				break;

			default:
				ret_proc = null;
				break;
		}

		return ret_proc;
	}
}
