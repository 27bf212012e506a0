/*
 * Reads a SPICE netlist statement by statement into maps of devices and models, then converts them
 * into blocks. parse first registers default models, then sends device lines to addDevice, and
 * handles dot commands by setting temperature or frequency, building models, reading subcircuits,
 * or parsing included files with a nested parser whose maps are merged in. buildBlock must run
 * after parse. It registers the Pin, TwoPin and ground blocks and one block per model. It then
 * adds every device to a new top-level block, collecting node names, and connects the devices that
 * share each node.
 */
package com.mivalio.em.io;

import com.mivalio.simulation.blocks.Block;
import com.mivalio.simulation.blocks.BlockModel;
import com.mivalio.simulation.blocks.BlockVar;
import com.mivalio.simulation.blocks.Connection;
import com.mivalio.simulation.blocks.Equation;
import com.mivalio.simulation.blocks.Repository;
import com.mivalio.util.FlException;
import com.mivalio.util.FlHashMap;
import com.mivalio.util.FlStringList;
import com.mivalio.util.FlStringUtil;

import java.io.BufferedReader;
import java.io.FileReader;
import java.io.IOException;
import java.io.StringReader;
import java.util.Iterator;
import java.util.Set;

/**
 * This class is responsible for parsing electrical circuit file in SPICE format.
 */
public class NetlistParser implements SpiceConstants {

	/**
	 * SubcircuitModel is handed this same reader, so a subcircuit body is consumed from this
	 * stream before the main loop resumes.
	 */
	protected BufferedReader reader;
	protected SpiceImport spiceImport;
	/**
	 * Devices are keyed by device name; addGroundBlock also adds the ground node under the key
	 * GROUND.
	 */
	protected FlHashMap devices;
	protected FlHashMap models;
	/**
	 * This map is only written to. It holds device statements met inside an unsupported section,
	 * keyed by statement key.
	 */
	protected FlHashMap ignoredStatements;
    /**
     * This maps each node name to the names of the devices attached to it. addToBlock fills it and
     * addConnections reads it.
     */
    protected Nodes nodes;
    
	/**
	 * The file is opened here; parse() closes it when input runs out or parsing fails, not when it
	 * returns early on an end statement.
	 */
	public NetlistParser(String fileName, SpiceImport importer) throws IOException {
		this(new FileReader(fileName), importer);
	}

	public NetlistParser(StringReader r, SpiceImport importer) {
		this(new BufferedReader(r), importer);
	}

	public NetlistParser(FileReader f, SpiceImport importer) {
		this(new BufferedReader(f), importer);
	}

	/**
	 * Every constructor ends here. The maps start empty, and default models are added only when
	 * parse runs.
	 */
	public NetlistParser(BufferedReader r, SpiceImport importer) {

		reader = r;
		spiceImport = importer;
		devices = new FlHashMap();
		models = new FlHashMap();
		ignoredStatements = new FlHashMap();
		nodes = new Nodes(); 
	}

    /**
     *  This method parses input file and creates device and model entries in memory.
     * 
     * @throws Exception
     */
	public void parse() throws Exception {
		Statement s ;
		// Case 9 sets this flag and case 10 clears it. While it is set, device statements are kept
		// in ignoredStatements instead of becoming devices, but dot commands are still processed.
		boolean includedFile = false;

        // Defaults are registered before any statement, so a device with no model can fall back to
        // names such as RES_DEFAULT or VSRC_ plus a source type.
        addDefaultModels();
		
		try {
		// Each Statement reads its own lines from the reader, and the loop ends once one reports
		// no command, that is, when input runs out.
		while (!(s = new Statement(reader, spiceImport)).isNoCommand()) {


			if (s.isKnownCommand()) {
				if (!includedFile) {
					addDevice(s);
				} else {
					ignoredStatements.put(s.getKey(), s);
				}

			} else if (s.isCommand(".")) {

				// The leading dot is stripped before the lookup. An index with no case label
				// below, such as 5, leaves the statement ignored without any message.
				int i = FlStringUtil.indexOf(controlKeywords, s.getKey().substring(1));

				switch (i) {
					case 0: { // temperature
                        if (s.tokenCount() > 0) {
						    // Only the first token is used, after normalization; any extra tokens
						    // are ignored.
						    spiceImport.setTemp(s.getNormalizedToken(0));
                        } else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());
                        }
						break;
					}
					case 1: { // frequency
                        if (s.tokenCount() > 0) {
						    spiceImport.setFrequency(s.getNormalizedToken(0));
                        } else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());                            
                        }
						break;
					}
					case 2: { // model definition
						ModelObject m = null;
						// Token 0 is the model name and token 1 its type, which is matched
						// case-insensitively against modelTypes. The messages below list the type
						// before the name.
						if (s.tokenCount() > 1) {
                            int j = FlStringUtil.indexOfIgnoreCase(modelTypes, s.getTokenUpper(1));
							switch (j) {
								case 0: {
									m = new DiodeModel(s, spiceImport);
									break;
								}
								case 1: {
									m = new BipolarTransistor(s, spiceImport);
									break;
								}
								case 2:
								case 3: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "BJT#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 4: {
									m = new MosfetModel(s, spiceImport);
									break;
								}
								case 5: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "MOSFET#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 6: {
									m = new ResistorModel(s, spiceImport);
									break;
								}
								case 7: {
									m = new InductorModel(s, spiceImport);
									break;
								}
								case 8: {
									m = new CapacitorModel(s, spiceImport);
									break;
								}
								case 9: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "voltage switch#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 10: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "transmission line#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 11: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "current switch#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 12: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "IGBT#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 13: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "GASFET#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 14:
								case 15: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "JFET#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								case 16: {
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "coupling#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));
									break;
								}
								// The device kind in the message is left empty, because the type
								// matched no known entry.
								default: { // unknown/unsupported
                                    spiceImport.println("Ignoring_unsupported_x_model_of_type_y_named_'z'#" +
                                        "#" + s.getTokenUpper(1) + "#" + s.getTokenUpper(0));                                    
									break;
								}
							}
							// m stays null for unsupported types, so nothing is stored. validate
							// runs first, so an invalid model throws and aborts the whole parse.
							if (m != null) {
								m.validate();
								models.put(m.getName(), m);
							}
						} else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());                            
                        }
						break;
					}
					case 3: { // subcircuit
						if (s.tokenCount() > 0) {
						// The subcircuit sees the models defined so far, because it receives the
						// same map.
						SubcircuitModel sm = new SubcircuitModel(reader, s, spiceImport, 
								models);
						sm.parse();
						sm.validate();
						models.put(sm.getName(), sm);
						} else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());                            
                        }
						break;
					}
					case 4: { // end of input, the reader stays open
						// Lines after this statement are never read, and the close calls at the
						// end of the method are skipped.
						return;
					}
					case 6: { // file with models
						if (s.tokenCount() > 0) {
						// Quotes are stripped from the file name. The nested parser shares
						// spiceImport, so temperature and frequency set in the included file apply
						// here too. Only its models are kept; its devices are discarded.
						NetlistParser imp = new NetlistParser(FlStringUtil.strReplace(s.getToken(0), 
								"\"", ""), spiceImport); 
						imp.parse();
						importModels(imp.getModels());
						} else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());                            
                        }
						break;
					}
					case 7:
					case 8: { // file with devices and models
						if (s.tokenCount() > 0) {
						NetlistParser imp = new NetlistParser(FlStringUtil.strReplace(s.getToken(0), 
								"\"", ""), spiceImport); 
						imp.parse();
						// Imported devices go straight into the map, bypassing the duplicate-name
						// check in addDevice.
						importDevices(imp.getDevices());
						importModels(imp.getModels());
						} else {
                            spiceImport.println("Ignoring_incomplete_x_statement#" + s.getKey());                            
                        }
						
						break;
					}
					case 9: { // unsupported section: its devices are skipped
                        spiceImport.println("Ignoring_unsupported_x_statement#" + s.getKey());
						includedFile = true;
						break;
					}
					case 10: { // end of the skipped section
						includedFile = false;
						break;
					}
				}

			}
		}
		
		} catch (Exception e) {
			// The reader is closed before the exception is rethrown, so a failure while parsing
			// does not leave the file open.
			reader.close();
			throw e;
		}
		reader.close();
	}

	public FlHashMap getModels() {
		return models;
	}

	public FlHashMap getDevices() {
		return devices;
	}

	public SpiceImport getSpiceImport() {
		return spiceImport;
	}

    /**
     * This method creates device object from one Statement
     * 
     * @param statement Spice statement containing device definition
     * @throws FlException
     */
	protected void addDevice(Statement statement) throws FlException {
        
        // A repeated statement key is rejected before any device is built.
        if (devices.containsKey(statement.getKey())) {
            throw new FlException("Duplicate_device_name_x#" + statement.getKey());
        }
        
		DeviceObject d = null;
		
		// Device numbers with no case label here (9, 12, 13, 16 and 17) produce null, and the
		// statement is dropped without a message.
		switch (Statement.deviceNr(statement.getCommand())) {
			case 0: {
				// Resistors, capacitors and inductors all use a VALUE parameter, two nodes, and a
				// default model name that addDefaultModels registers.
				d = new DeviceObject("VALUE", statement, 2, "RES_DEFAULT");
				break;
			}
			case 1: {
				d = new DeviceObject("VALUE", statement, 2, "CAP_DEFAULT");
				break;
			}
			case 2: {
				d = new DeviceObject("VALUE", statement, 2, "IND_DEFAULT");
				break;
			}
			case 3: {
				d = new IndependentSource(statement, "VSRC");
				break;
			}
			case 4: {
				d = new IndependentSource(statement, "ISRC");
				break;
			}
			case 5: {
				d = new DependentSource(statement, "VDEPVSRC");
				break;
			}
			case 6: {
				d = new DependentSource(statement, "VDEPISRC");
				break;
			}
			case 7: {
				// The parser is passed in so that validate can look up the controlling device
				// among the devices parsed so far.
				d = new ControlledSource(statement, "IDEPISRC", this);
				break;
			}
			case 8: {
				d = new ControlledSource(statement, "IDEPVSRC", this);
				break;
			}
			case 10: {
				d = new DeviceObject("AREA", statement, 2, null);
				break;
			}
			case 11: {
				d = new AreaDevice(statement);
				break;
			}
			case 18: {
				d = new MutualInductor2(statement, "CORE_DEFAULT", this); 
				break;
			}
			case 15: {
				d = new FloatingPotentialDevice(statement, this);
				break;
			}
			case 14: {
				d = new DeviceObject(null, statement, 4, null);
				break;
			}
			default: {
				d = null;
				break;
			}
		}
		// Each device is validated before it is stored, so an invalid device throws out of parse.
		if (d != null) {
			d.validate();
			devices.put(d.getName(), d);
		}		
		
	}
	
    /**
     * This is the main method responsible for converting parsed circuit into its MIVALIO 
     * electrical circuit physics representation. It calls other functions that converts
     * pins, models and devices into MIVALIO blockmodels and blocks.
     * 
     * @param name Name of the block that will be created
     * @param blockRep Repository in which new block and related blockmodels should be
     * placed.
     * @return New created block, of type Block.
     * @throws FlException
     */
	public Block buildBlock(String name, Repository blockRep) throws FlException {
		
		Block b;
	
        // Model blocks created by addModelBlocks name TwoPin as their base, and TwoPin in turn
        // uses Pin, so the support blocks are added first.
        addPinBlock(blockRep);
        addTwoPinBlock(blockRep);
        addGroundBlock(blockRep);
        addModelBlocks(blockRep);

		b = new Block(name, false);
		
		// ControlledSource.addToBlock fetches the transient and harmonic models by name, so both
		// must be attached before addToBlock runs.
		BlockModel[] bm = new BlockModel[2];
		bm[0] = new BlockModel(b, "transient");
		bm[1] = new BlockModel(b, "harmonic");
		
		for (int i = 0; i < bm.length; i++) {
			b.addModel(bm[i]);
		}

		// This fills the nodes map, which is why it must come before addConnections.
		addToBlock(b);
		
		// connect the devices that share a node
        addConnections(bm);
                                    				    				    		
		blockRep.addBlock(b);
		return b;
	}

    /**
     * For each node, the first device's connection point is linked to every other device on that
     * node, once per model. For example, a node shared by R1, C1 and V1 gives the pairs (R1, C1)
     * and (R1, V1) in each of the two models, while a node with only one device gives none.
     */
    protected void addConnections(BlockModel[] bm) throws FlException {

        Iterator it;
        Set s = nodes.keySet();
        it = s.iterator();
        
        while (it.hasNext()) {
            String node = (String) it.next();
            FlStringList devs = (FlStringList) nodes.get(node);

            if (devs.size() > 0) {
                // connectNode is called once per device per node, and its result is the name used
                // in the Connection.
                String con1 = ((DeviceObject) devices.get(devs.get(0))).connectNode(node, models);
                for (int i = 1; i < devs.size(); i++) {

                    String con2 = ((DeviceObject) devices.get(devs.get(i))).connectNode(node, models);

                    for (int j = 0; j < bm.length; j++) {
                        bm[j].addConn(new Connection(con1, con2));

                    }
                }

            }
        }
        
    }

    /**
     * Each stored model builds its block, including defaults and subcircuits, whether or not any
     * device uses it.
     */
    protected void addModelBlocks(Repository blockRep) throws FlException {
        Iterator it;
        it = models.values().iterator();
		
		while (it.hasNext()) {
			((BlockElement) it.next()).createBlock(blockRep);
		}
    }
	
	/**
	 * The GROUND entry added by addGroundBlock is included too, so its node 0 is joined to the
	 * other devices on node 0.
	 */
	protected void addToBlock(Block b) throws FlException {
		Iterator it;		
		// add devices to block
		it = devices.values().iterator();
		while (it.hasNext()) {
			DeviceObject device = (DeviceObject) it.next();

			device.addToBlock(b);
			FlStringList fsl = device.getNodes();
			
			// collect nodes
			for (int i = 0; i < fsl.size(); i++) {
				// The device is recorded under every node it lists.
				nodes.addEntry(fsl.get(i), device.getName()); 
			}
		}

        
	}
	
	/**
	 * Every key of the nested parser's map is copied into this parser's map.
	 */
	protected void importModels(FlHashMap models2) {
		Object key;
		Iterator it;

		for (it = models2.keySet().iterator(); it.hasNext();) {
			key = it.next();
			models.put(key, models2.get(key));
		}			
	}

	private void importDevices(FlHashMap devices2) {
		Object key;
		Iterator it;

		for (it = devices2.keySet().iterator(); it.hasNext();) {
			key = it.next();
			devices.put(key, devices2.get(key));
		}
			
	}

	/**
	 * Pin is the connector block, with a potential variable v and a flow variable i.
	 */
	private void addPinBlock(Repository blockRep) {
		
		BlockVar v;
		Block b;
		
		b = new Block("Pin", false);
		b.setConnector(true);
		
		v = new BlockVar("v", "");
		b.addVar(v);

		v = new BlockVar("i", "");
		v.setFlow(true);
		b.addVar(v);
		
		blockRep.addBlock(b);		
	}

	/**
	 * The TwoPin equations are v = p.v − n.v, p.i + n.i = 0 and i = p.i. For example, with p.v = 5
	 * and n.v = 2, v is 3, and the current entering at p equals the current leaving at n.
	 */
	private void addTwoPinBlock(Repository blockRep) throws FlException {
				
		Block b;
		
		b = new Block("TwoPin", false);
		
		b.addVar(new BlockVar("p", "Pin"));
		b.addVar(new BlockVar("n", "Pin"));
		b.addVar(new BlockVar("v", ""));
		b.addVar(new BlockVar("i", ""));
		
		BlockModel bm = new BlockModel(b, "");
		bm.addEq(new Equation("v", "p.v-n.v"));
		bm.addEq(new Equation("0", "p.i+n.i"));
		bm.addEq(new Equation("i", "p.i"));
		b.addModel(bm);
		
		blockRep.addBlock(b);		

	}

	/**
	 * The ground block pins its potential to 0 through p.v = 0. The GroundNode for node 0 stored
	 * under GROUND links netlist node 0 to it.
	 */
	private void addGroundBlock(Repository blockRep) throws FlException {
				
		Block b;
		
		b = new Block("GROUNDMODEL", false);
		
		b.addVar(new BlockVar("p", "Pin"));
		
		BlockModel bm = new BlockModel(b, "");
		bm.addEq(new Equation("0", "p.v"));
		b.addModel(bm);
		
		blockRep.addBlock(b);
        devices.put("GROUND", new GroundNode("0"));

	}

    /**
     * Each default is built from a synthetic .MODEL token list of name and type. The names are
     * id_type, matching what the device constructors compute when a statement names no model.
     */
    protected void addDefaultModels() throws FlException {
        
        String name;
        int i;

        // Every source type gets both a voltage-source and a current-source model, so
        // IndependentSource's default, such as VSRC_ plus sourceTypes[1], always has a model to
        // find.
        for (i = 0; i < sourceTypes.length; i++) {
            name = "VSRC_" + sourceTypes[i];
            models.put(name, new VoltageSource(new Statement(new String[] {".", "MODEL", name,
                    sourceTypes[i]}), getSpiceImport()));
            name = "ISRC_" + sourceTypes[i];
            models.put(name, new CurrentSource2(new Statement(new String[] {".", "MODEL", name,
                    sourceTypes[i]}), getSpiceImport()));
        }

        name = "VDEPVSRC_" + controlledSourceTypes[0];
        models.put(name, new VoltageControlledSource(new Statement(new String[] {".", "MODEL", name,
                controlledSourceTypes[0]}), getSpiceImport()));
        name = "VDEPISRC_" + controlledSourceTypes[0];
        models.put(name, new CurrentControlledSource(new Statement(new String[] {".", "MODEL", name,
                controlledSourceTypes[0]}), getSpiceImport()));
        name = "IDEPVSRC_" + polynomialKinds[0];
        models.put(name, new ParamDevice(new Statement(new String[] {".", "MODEL", name,
                polynomialKinds[0]}), getSpiceImport()));
        name = "IDEPISRC_" + polynomialKinds[0];
        models.put(name, new CurrentSource(new Statement(new String[] {".", "MODEL", name,
                polynomialKinds[0]}), getSpiceImport()));

        // default resistor
        name = "RES_DEFAULT";
        models.put(name, new ResistorModel(new Statement(new String[] {".", "MODEL", name,
                modelTypes[6]}), getSpiceImport()));
        
        // default capacitor
        name = "CAP_DEFAULT";
        models.put(name, new CapacitorModel(new Statement(new String[] {".", "MODEL", name,
                modelTypes[8]}), getSpiceImport()));

        // default inductor
        name = "IND_DEFAULT";
        models.put(name, new InductorModel(new Statement(new String[] {".", "MODEL", name,
                modelTypes[7]}), getSpiceImport()));

        // default core
        name = "CORE_DEFAULT";
        models.put(name, new MutualInductor(new Statement(new String[] {".", "MODEL", name,
                modelTypes[16]}), getSpiceImport()));

    }
	
}
