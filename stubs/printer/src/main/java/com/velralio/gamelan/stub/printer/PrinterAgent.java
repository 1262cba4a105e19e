/*
 * Stand-in for an SNMP printer: an SNMP v1/v2c agent (SNMP4J-Agent) on 127.0.0.1 that serves the values of a
 * properties file (see printer.properties), read again at every request: the status summary, device and printer
 * status (HOST-RESOURCES-MIB), colorants (Printer-MIB), and under the private subtree that stubs/rncj reads
 * (1.3.6.1.4.1.32473.1) the energy state, the function list and the job table.
 * Start: java -jar printer.jar <file> <port>
 */
package com.velralio.gamelan.stub.printer;

import java.io.Closeable;
import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.snmp4j.CommandResponderEvent;
import org.snmp4j.Snmp;
import org.snmp4j.agent.CommandProcessor;
import org.snmp4j.agent.DefaultMOServer;
import org.snmp4j.agent.DuplicateRegistrationException;
import org.snmp4j.agent.MOScope;
import org.snmp4j.agent.mo.MOAccessImpl;
import org.snmp4j.agent.mo.MOScalar;
import org.snmp4j.agent.mo.snmp.CoexistenceInfo;
import org.snmp4j.agent.mo.snmp.CoexistenceInfoProvider;
import org.snmp4j.agent.security.VACM;
import org.snmp4j.mp.MPv3;
import org.snmp4j.smi.Address;
import org.snmp4j.smi.Integer32;
import org.snmp4j.smi.OID;
import org.snmp4j.smi.OctetString;
import org.snmp4j.smi.UdpAddress;
import org.snmp4j.smi.Variable;
import org.snmp4j.transport.DefaultUdpTransportMapping;

/**
 * ファイルの値を返す SNMP エージェント (どのコミュニティにも読み取りだけを許す)
 */
public class PrinterAgent extends CommandProcessor implements VACM, CoexistenceInfoProvider, Closeable {

	private static final String PRIVATE = "1.3.6.1.4.1.32473.1";
	private static final OctetString ENGINE_ID = new OctetString(MPv3.createLocalEngineID());

	private final Path file;
	private final DefaultMOServer server = new DefaultMOServer();
	private final List<MOScalar<Variable>> values = new ArrayList<MOScalar<Variable>>();
	private final Snmp snmp;

	public PrinterAgent(Path file, int port) throws IOException {
		super(ENGINE_ID);
		this.file = file;
		setVacm(this);
		setCoexistenceProvider(this);
		addMOServer(server);
		snmp = new Snmp(new DefaultUdpTransportMapping(new UdpAddress("127.0.0.1/" + port)));
		snmp.addCommandResponder(this);
		snmp.listen();
	}

	public static void main(String[] args) throws Exception {
		new PrinterAgent(Paths.get(args[0]), Integer.parseInt(args[1]));
		Thread.sleep(Long.MAX_VALUE);
	}

	@Override
	public synchronized <A extends Address> void processPdu(CommandResponderEvent<A> event) {
		try {
			load();
		} catch (IOException | RuntimeException e) {
			System.err.println("printer stand-in: cannot read " + file + ": " + e);
		}
		super.processPdu(event);
	}

	/** ファイルを読み、その値に置き換える */
	private void load() throws IOException {
		Properties p = new Properties();
		try (Reader reader = Files.newBufferedReader(file)) {
			p.load(reader);
		}
		for (MOScalar<Variable> value : values) {
			server.unregister(value, null);
		}
		values.clear();
		if (p.getProperty("errorState") != null) {
			// This stub serves hrPrinterDetectedErrorState as exactly one octet built from
			// errorState, and the cast keeps only the low 8 bits, so errorState=256 is served as
			// 0x00. The standard object is an OCTET STRING that the Printer MIB lets run to two
			// octets, with extra error bits in the second octet, so those bits cannot be served
			// here.
			put("1.3.6.1.2.1.25.3.5.1.2.1", new OctetString(new byte[] { (byte) Integer.parseInt(p.getProperty("errorState")) }));
		}
		put("1.3.6.1.2.1.25.3.2.1.5.1", p.getProperty("deviceStatus"));
		put("1.3.6.1.2.1.25.3.5.1.1.1", p.getProperty("printerStatus"));
		put("1.3.6.1.2.1.43.10.2.1.6.1.1", p.getProperty("colorants"));
		put(PRIVATE + ".1.0", p.getProperty("energyState"));
		String[] functions = p.getProperty("functions", "").split(",");
		for (int i = 0; i < functions.length && !functions[i].isEmpty(); i++) {
			put(PRIVATE + ".2.1." + (i + 1), functions[i].trim());
		}
		int n = 0;
		for (String job; (job = p.getProperty("job." + (n + 1))) != null; n++) {
			String[] column = job.split(",");
			put(PRIVATE + ".3.1.1." + (n + 1), new OctetString("submit=" + column[0].trim()));
			put(PRIVATE + ".3.1.2." + (n + 1), column[1].trim());
			put(PRIVATE + ".3.1.4." + (n + 1), new OctetString("prt=" + column[2].trim()));
			put(PRIVATE + ".3.1.5." + (n + 1), new OctetString("dAlert=" + column[3].trim()));
		}
		put(PRIVATE + ".3.2.0", String.valueOf(n));
	}

	private void put(String oid, String integer) {
		if (integer != null) {
			put(oid, new Integer32(Integer.parseInt(integer.trim())));
		}
	}

	private void put(String oid, Variable value) {
		MOScalar<Variable> scalar = new MOScalar<Variable>(new OID(oid), MOAccessImpl.ACCESS_READ_ONLY, value) {
			@Override
			public MOScope getScope() {
				return getSingleInstanceScope(); // 表のセルも 1 つずつ登録する
			}
		};
		try {
			server.register(scalar, null);
			values.add(scalar);
		} catch (DuplicateRegistrationException e) {
			throw new IllegalStateException(e);
		}
	}

	@Override
	public void close() throws IOException {
		snmp.close();
	}

	@Override
	public int isAccessAllowed(OctetString context, OctetString securityName, int securityModel, int securityLevel,
			int viewType, OID oid) {
		return viewType == VIEW_READ ? VACM_OK : VACM_NOT_IN_VIEW;
	}

	@Override
	public int isAccessAllowed(OctetString viewName, OID oid) {
		return VACM_OK;
	}

	@Override
	public OctetString getViewName(OctetString context, OctetString securityName, int securityModel,
			int securityLevel, int viewType) {
		return viewType == VIEW_READ ? new OctetString("read") : null;
	}

	@Override
	public CoexistenceInfo[] getCoexistenceInfo(OctetString community) {
		return new CoexistenceInfo[] { new CoexistenceInfo(community, ENGINE_ID, new OctetString()) };
	}

	@Override
	public OctetString getCommunity(OctetString securityName, OctetString contextEngineID, OctetString contextName) {
		return securityName;
	}

	@Override
	public boolean passesFilter(Address address, CoexistenceInfo coexistenceInfo) {
		return true;
	}
}
