/*
 * Reads printer management data over SNMP v1/v2 through the imported retrieval library and turns
 * it into small result objects. connect resolves the host and fetches one category and object. It
 * hands back the raw ResultInfo, or null on any failure. The get methods then pick one managed
 * object from that ResultInfo by index and read one property from its elements. Every getter maps
 * a null or too-short ResultInfo to NO_RESPONSE and a property error of NO_SUITABLE_RESULT to
 * NON_SUPPORT, and it leaves the result field null unless the code is SUCCESS.
 */
package com.velralio.gamelan.print.printermonitor.internal.common;

import com.velralio.gamelan.print.printermonitor.internal.Logger;

import java.net.InetAddress;
import java.net.UnknownHostException;

import jp.co.ricoh.xgp.rncj.category.StandardRetrievalService;
import jp.co.ricoh.xgp.rncj.common.ManagedObject;
import jp.co.ricoh.xgp.rncj.common.ManagedProperty;
import jp.co.ricoh.xgp.rncj.common.ProtocolInfo;
import jp.co.ricoh.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.ricoh.xgp.rncj.common.RNCException;
import jp.co.ricoh.xgp.rncj.common.ResultInfo;
import jp.co.ricoh.xgp.rncj.common.TargetDeviceInfo;
import jp.co.ricoh.xgp.rncj.common.category.RetrievalService;
import jp.co.ricoh.xgp.rncj.common.snmp.SNMPv1v2Option;

public class MIBAccessor {

	/**
	 * Base outcome shared by all getters. returnCode holds one of the three constants below and
	 * starts at 0, so a fresh instance reads as SUCCESS until a getter sets it.
	 */
	public static class Result {
		public static final int SUCCESS = 0;
		public static final int NO_RESPONSE = 1;
		public static final int NON_SUPPORT = 2;

		protected int returnCode;
		/**
		 * @return returnCode
		 */
		public int getReturnCode() {
			return returnCode;
		}

		/**
		 * @param returnCode セットする returnCode
		 */
		public void setReturnCode(int returnCode) {
			this.returnCode = returnCode;
		}
	}

	public static class IntegerResult extends Result {
		protected Integer result = null;

		/**
		 * @return result
		 */
		public Integer getResult() {
			return result;
		}

		/**
		 * @param result セットする result
		 */
		public void setResult(Integer result) {
			this.result = result;
		}
	}

	public static class IntegersResult extends Result {
		/**
		 * Holds one slot per element read. A slot may be null even on SUCCESS when that element's
		 * value was missing or not of the expected type.
		 */
		protected Integer[] result = null;

		/**
		 * @return result
		 */
		public Integer[] getResult() {
			return result;
		}

		/**
		 * @param result セットする result
		 */
		public void setResult(Integer[] result) {
			this.result = result;
		}
	}

	public static class StringsResult extends Result {
		/**
		 * On SUCCESS, slots whose element value was missing or not a byte array hold an empty
		 * string rather than null.
		 */
		protected String[] result = null;

		/**
		 * @return result
		 */
		public String[] getResult() {
			return result;
		}

		/**
		 * @param result セットする result
		 */
		public void setResult(String[] result) {
			this.result = result;
		}
	}

	/**
	 * Performs one SNMP retrieval of objectName within category from hostAddr, with the given
	 * retry count and timeout in milliseconds. A null argument, an unresolvable host or an
	 * RNCException is logged and turns into a null return, which the getters below report as
	 * NO_RESPONSE.
	 */
	protected ResultInfo connect(String hostAddr, String category, String objectName, int retryCount, int timeoutInMillis) {
		if (hostAddr == null) {
			Logger.getLogger().error("connect", "hostAddress cannot be null.");
			return null;
		}
		if (category == null) {
			Logger.getLogger().error("connect", "category cannot be null.");
			return null;
		}
		if (objectName == null) {
			Logger.getLogger().error("connect", "objectName cannot be null.");
			return null;
		}
		SNMPv1v2Option protocolOpt = new SNMPv1v2Option();
		protocolOpt.setRetryCount(retryCount);
		protocolOpt.setTimeout(timeoutInMillis);
		ProtocolInfo protocolInfo = new ProtocolInfo(protocolOpt);
		InetAddress hostAddress = null;
		try {
			hostAddress = InetAddress.getByName(hostAddr);
		} catch (UnknownHostException e) {
			Logger.getLogger().error("connect", "UnknownHostException has occurred.", e);
			return null;
		}
		TargetDeviceInfo deviceInfo = new TargetDeviceInfo(hostAddress, null);
		RetrievalService retrievalService = null;
		try {
			retrievalService = new StandardRetrievalService(protocolInfo, deviceInfo);
			if (retrievalService == null) {
				return null;
			}
			return retrievalService.getObject(category, objectName);
		} catch (RNCException e) {
			Logger.getLogger().error("connect", "RNCException has occurred.", e);
			return null;
		}
	}

	/**
	 * Reads the first byte of the property on element 0 of the chosen object as a signed number,
	 * so a byte of 0x05 gives 5 and 0xC8 gives -56.
	 */
	protected IntegerResult getByteIntegerValue(ResultInfo result, int objectIndex, String propertyId) {
		IntegerResult info = new IntegerResult();
		if (result == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (propertyId == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		// objectIndex must be below the object count; an index past the end is reported as
		// NO_RESPONSE before getManagedObject is reached.
		if (result.getManagedObjectSize() <= objectIndex) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		ManagedObject object = result.getManagedObject(objectIndex);
		if (object.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
			// Only element 0 is consulted; any further elements of the object are ignored by this
			// scalar getter.
			ManagedProperty prop = object.getElement(0).getProperty(propertyId);
			if (prop.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
				Object value = prop.getValue();
				if (value != null && value instanceof byte[]) {
					// 先頭バイトを整数値として扱う
					byte[] bytes = (byte[]) value;
					info.setResult(Byte.valueOf(bytes[0]).intValue());
					info.setReturnCode(Result.SUCCESS);
					return info;
				}
			} else if (prop.getError().getErrorCode() == RNCCommonErrorCode.NO_SUITABLE_RESULT) {
				info.setReturnCode(Result.NON_SUPPORT);
				return info;
			}
		}
		info.setReturnCode(Result.NO_RESPONSE);
		return info;
	}

	/**
	 * Uses the same checks and return codes as getByteIntegerValue, but the property value must
	 * already be an Integer; any other type ends as NO_RESPONSE.
	 */
	protected IntegerResult getIntegerValue(ResultInfo result, int objectIndex, String propertyId) {
		IntegerResult info = new IntegerResult();
		if (result == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (propertyId == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (result.getManagedObjectSize() <= objectIndex) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		ManagedObject object = result.getManagedObject(objectIndex);
		if (object.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
			ManagedProperty prop = object.getElement(0).getProperty(propertyId);
			if (prop.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
				Object value = prop.getValue();
				if (value != null && value instanceof Integer) {
					info.setResult((Integer) value);
					info.setReturnCode(Result.SUCCESS);
					return info;
				}
			} else if (prop.getError().getErrorCode() == RNCCommonErrorCode.NO_SUITABLE_RESULT) {
				info.setReturnCode(Result.NON_SUPPORT);
				return info;
			}
		}
		info.setReturnCode(Result.NO_RESPONSE);
		return info;
	}

	/**
	 * Reads propertyId from each element of the chosen object into an Integer array. One element
	 * with a property error ends the whole call without a result. A value that is present but not
	 * an Integer only leaves that slot null.
	 */
	protected IntegersResult getIntegerValues(ResultInfo result, int size, int objectIndex, String propertyId) {
		IntegersResult info = new IntegersResult();
		if (result == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (propertyId == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (result.getManagedObjectSize() <= objectIndex) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		ManagedObject object = result.getManagedObject(objectIndex);
		// An object with no elements is NO_RESPONSE even when size is given.
		if (object.getElementSize() == 0) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		// size が 0 の場合は要素数分を取得する
		 Integer[] values = (size == 0) ? new Integer[object.getElementSize()] : new Integer[size];
		// The object error is checked only after the array is sized; an errored object still
		// returns NO_RESPONSE with a null result.
		if (object.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
			for (int i = 0; i < values.length; i++) {
				ManagedProperty prop = object.getElement(i).getProperty(propertyId);
				if (prop.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
					Object value = prop.getValue();
					if (value == null || value instanceof Integer == false) {
						values[i] = null;
					} else {
						values[i] = (Integer) value;
					}
				} else if (prop.getError().getErrorCode() == RNCCommonErrorCode.NO_SUITABLE_RESULT) {
					info.setReturnCode(Result.NON_SUPPORT);
					return info;
				} else {
					info.setReturnCode(Result.NO_RESPONSE);
					return info;
				}
			}
			info.setResult(values);
			info.setReturnCode(Result.SUCCESS);
			return info;
		}
		info.setReturnCode(Result.NO_RESPONSE);
		return info;
	}

	/**
	 * Each element's objectId property is a byte array holding "key=value,key=value" text, and the
	 * value under kvKey is parsed as an Integer for each of the first objectSize elements. Unlike
	 * getIntegerValues, objectSize is used as given, with no zero case.
	 */
	protected IntegersResult getIntegerValuesKVType(ResultInfo result, int objectSize, int objectIndex, String objectId, String kvKey) {
		IntegersResult info = new IntegersResult();
		if (result == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (objectId == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (kvKey == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (result.getManagedObjectSize() <= objectIndex) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		Integer[] values = new Integer[objectSize];
		ManagedObject object = result.getManagedObject(objectIndex);
		if (object.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
			for (int i = 0; i < objectSize; i++) {
				ManagedProperty prop = object.getElement(i).getProperty(objectId);
				if (prop.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
					Object value = prop.getValue();
					if (value == null || value instanceof byte[] == false) {
						values[i] = null;
					} else {
						String kvInfo = new String((byte[]) value);
						try {
							// A missing key makes extractValue return an empty string, which
							// Integer.valueOf rejects. So "a=1" with kvKey "b" stores null here,
							// as does a non-numeric value such as "b=x".
							values[i] = Integer.valueOf(extractValue(kvInfo, kvKey));
						} catch (NumberFormatException e) {
							values[i] = null;
						}
					}
				} else if (prop.getError().getErrorCode() == RNCCommonErrorCode.NO_SUITABLE_RESULT) {
					info.setReturnCode(Result.NON_SUPPORT);
					return info;
				} else {
					info.setReturnCode(Result.NO_RESPONSE);
					return info;
				}
			}
			info.setResult(values);
			info.setReturnCode(Result.SUCCESS);
			return info;
		}
		info.setReturnCode(Result.NO_RESPONSE);
		return info;
	}

	/**
	 * String counterpart of getIntegerValuesKVType, with the same checks and return codes. The
	 * value under kvKey is kept as text, so "a=1,b=on" with kvKey "b" gives "on".
	 */
	protected StringsResult getStringValuesKVType(ResultInfo result, int objectSize, int objectIndex, String objectId, String kvKey) {
		StringsResult info = new StringsResult();
		if (result == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (objectId == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (kvKey == null) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		if (result.getManagedObjectSize() <= objectIndex) {
			info.setReturnCode(Result.NO_RESPONSE);
			return info;
		}
		String[] values = new String[objectSize];
		ManagedObject object = result.getManagedObject(objectIndex);
		if (object.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
			for (int i = 0; i < objectSize; i++) {
				ManagedProperty prop = object.getElement(i).getProperty(objectId);
				if (prop.getError().getErrorCode() == RNCCommonErrorCode.SUCCESS) {
					Object value = prop.getValue();
					if (value == null || value instanceof byte[] == false) {
						// An empty string here looks the same to callers as an empty string for a
						// missing key.
						values[i] = "";
					} else {
						String kvInfo = new String((byte[]) value);
						values[i] = extractValue(kvInfo, kvKey);
					}
				} else if (prop.getError().getErrorCode() == RNCCommonErrorCode.NO_SUITABLE_RESULT) {
					info.setReturnCode(Result.NON_SUPPORT);
					return info;
				} else {
					info.setReturnCode(Result.NO_RESPONSE);
					return info;
				}
			}
			info.setResult(values);
			info.setReturnCode(Result.SUCCESS);
			return info;
		}
		info.setReturnCode(Result.NO_RESPONSE);
		return info;
	}

	/**
	 * "key=value,key=value" 形式の文字列から kvKey に対応する値を取り出す
	 */
	protected String extractValue(String kvInfo, String kvKey) {
		// Splits on every comma and then on every equals sign, and the first entry whose key
		// equals kvKey exactly wins: in "a=1,b=2,b=3", kvKey "b" gives "2". Keys are not trimmed,
		// so " b" does not match "b".
		String[] entries = kvInfo.split(",");
		for (int i = 0; i < entries.length; i++) {
			String[] keyValue = entries[i].split("=");
			if (kvKey.equals(keyValue[0])) {
				return keyValue[1];
			}
		}
		// No matching key yields an empty string, never null.
		return "";
	}
}
