/*
 * Stand-in for the maker's device library (jp.co.ricoh.xgp.rncj), written from 018's calls only: reads the named
 * values of a printer over SNMP v2c with SNMP4J. The names map to HOST-RESOURCES-MIB and Printer-MIB objects where
 * those have them, the rest to a private subtree under the documentation enterprise number 32473 (RFC 5612), which
 * the printer stand-in (stubs/printer) serves. The UDP port is the setting rncj.snmp.port (default 161).
 */
package jp.co.ricoh.xgp.rncj.category;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jp.co.ricoh.xgp.rncj.common.ManagedObject;
import jp.co.ricoh.xgp.rncj.common.ProtocolInfo;
import jp.co.ricoh.xgp.rncj.common.RNCCommonErrorCode;
import jp.co.ricoh.xgp.rncj.common.RNCException;
import jp.co.ricoh.xgp.rncj.common.ResultInfo;
import jp.co.ricoh.xgp.rncj.common.TargetDeviceInfo;
import jp.co.ricoh.xgp.rncj.common.category.RetrievalService;

import org.snmp4j.CommunityTarget;
import org.snmp4j.PDU;
import org.snmp4j.Snmp;
import org.snmp4j.mp.SnmpConstants;
import org.snmp4j.smi.Null;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.smi.VariableBinding;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * 機器の値を名前で SNMP から取得する
 */
public class StandardRetrievalService implements RetrievalService {

	/** 標準 MIB にない値の私設サブツリー */
	private static final String PRIVATE = "1.3.6.1.4.1.32473.1";

	/** 名前 ("カテゴリ/オブジェクト名") ごとの値: "名前=OID"、".*" で終わるものは表の列 */
	private static final Map<String, String[]> OBJECTS = new HashMap<String, String[]>();
	static {
		OBJECTS.put("Acquisition.IM_Printer/PrinterStatusSummary",
				new String[] { "PrinterStatusSummary=1.3.6.1.2.1.25.3.5.1.2.1" }); // hrPrinterDetectedErrorState
		OBJECTS.put("Acquisition.IM_Printer/DeviceStatusPrinter",
				new String[] { "DeviceStatusPrinter=1.3.6.1.2.1.25.3.2.1.5.1" }); // hrDeviceStatus
		OBJECTS.put("Acquisition.IM_Printer/PrinterStatus",
				new String[] { "PrinterStatus=1.3.6.1.2.1.25.3.5.1.1.1" }); // hrPrinterStatus
		OBJECTS.put("Acquisition.GDM_System/Colorants",
				new String[] { "Colorants=1.3.6.1.2.1.43.10.2.1.6.1.1" }); // prtMarkerProcessColorants
		OBJECTS.put("Acquisition.IM_System/EnergyStatusCurrent",
				new String[] { "EnergyStatusCurrent=" + PRIVATE + ".1.0" });
		OBJECTS.put("Acquisition.MDM_System/FuncType", new String[] { "FuncType=" + PRIVATE + ".2.1.*" });
		OBJECTS.put("Category.GM/PrintJob", new String[] { "PrintID=" + PRIVATE + ".3.1.1.*",
				"PrintStatus=" + PRIVATE + ".3.1.2.*", "PrintName=" + PRIVATE + ".3.1.3.*",
				"PrintPage=" + PRIVATE + ".3.1.4.*", "PrintOption=" + PRIVATE + ".3.1.5.*",
				"PrintNewestIndex=" + PRIVATE + ".3.2.0" });
	}

	private final ProtocolInfo protocol;
	private final TargetDeviceInfo device;

	public StandardRetrievalService(ProtocolInfo protocol, TargetDeviceInfo device) {
		this.protocol = protocol;
		this.device = device;
	}

	@Override
	public ResultInfo getObject(String category, String objectName) throws RNCException {
		String[] entries = OBJECTS.get(category + "/" + objectName);
		if (entries == null) {
			throw new RNCException("Unknown object: " + category + "/" + objectName, null);
		}
		CommunityTarget<UdpAddress> target = new CommunityTarget<UdpAddress>(
				new UdpAddress(device.getAddress(), Integer.getInteger("rncj.snmp.port", 161)),
				new OctetString(device.getCommunity()));
		target.setVersion(SnmpConstants.version2c);
		target.setRetries(protocol.getOption().getRetryCount());
		target.setTimeout(protocol.getOption().getTimeout());
		Snmp snmp = null;
		try {
			snmp = new Snmp(new DefaultUdpTransportMapping());
			snmp.listen();
			ResultInfo result = new ResultInfo();
			boolean answered = true;
			for (String entry : entries) {
				String name = entry.substring(0, entry.indexOf('='));
				String oid = entry.substring(entry.indexOf('=') + 1);
				boolean column = oid.endsWith(".*");
				// 応答がなくなったら残りは問い合わせない
				List<Variable> values = answered ? read(snmp, target, new OID(column ? oid.substring(0, oid.length() - 2) : oid), column) : null;
				answered = values != null;
				ManagedObject object = new ManagedObject(name, answered ? RNCCommonErrorCode.SUCCESS : RNCCommonErrorCode.NO_RESPONSE);
				for (int i = 0; answered && i < values.size(); i++) {
					Variable value = values.get(i);
					object.addElement(value instanceof OctetString ? ((OctetString) value).getValue()
							: value instanceof Null ? null : Integer.valueOf(value.toInt()));
				}
				result.addManagedObject(object);
			}
			return result;
		} catch (IOException e) {
			throw new RNCException("SNMP request failed.", e);
		} finally {
			if (snmp != null) {
				try {
					snmp.close();
				} catch (IOException e) {
					// 閉じられなくても結果は変わらない
				}
			}
		}
	}

	/**
	 * 値を 1 つ (GET)、または表の列の全行を (GETNEXT で) 読む
	 *
	 * @return 値の一覧 (ない値は Null)、応答がなければ null
	 */
	private List<Variable> read(Snmp snmp, CommunityTarget<UdpAddress> target, OID oid, boolean column) throws IOException {
		List<Variable> values = new ArrayList<Variable>();
		OID next = oid;
		do {
			PDU pdu = new PDU();
			pdu.setType(column ? PDU.GETNEXT : PDU.GET);
			pdu.add(new VariableBinding(next));
			PDU response = snmp.send(pdu, target).getResponse();
			if (response == null) {
				return null;
			}
			VariableBinding vb = response.get(0);
			if (column && (response.getErrorStatus() != 0 || vb.isException() || !vb.getOid().startsWith(oid))) {
				break;
			}
			values.add(response.getErrorStatus() == 0 ? vb.getVariable() : new Null());
			next = vb.getOid();
		} while (column);
		return values;
	}
}
