/*
 * Layer table read from the lines up to code 66 (ENDLAYERS); each line becomes a row with "-1"
 * inserted as its fifth field. After reading, if the file has a die, two rows are added above the
 * die's layer: a DIE metal layer with the die's thickness and material Silicon, and a
 * zero-thickness DIE_WIREBOND layer at the DIE layer's top. The die is then moved onto the new DIE
 * layer.
 */
package com.mivalio.geom.ecad;

import com.mivalio.util.FlArrayUtil;
import com.mivalio.util.FlException;
import com.mivalio.util.FlStringList;

public class NetexTable extends ECADTable implements GDSObject, NetexFormat {
    public NetexTable(String name, ECADObject parent) {
        super(name, parent);
    }

    public GDSRecord readStream() throws FlException {
        GDSRecord record = ((GDSFile) getFile()).readRecord();
        String[] array = record.toArray();
        switch (record.getType()) {
            case 66:
                record.setEnd(true);
                break;

            default:
                FlStringList list = new FlStringList(array);
                // Column 4 holds a z-position index, as the die rows below show by putting an
                // index into doubles there; rows read from the file get -1 in it.
                list.insert(4, "-1");
                addRow(new ECADTable._TableRow(list.toArray()));
                break;
        }
        return record;
    }

    protected void updateAfterReading() throws FlException {
        super.updateAfterReading();
        NetexDie netexdie = ((NetexFile) getFile()).getDie();
        if (netexdie != null) {
            // This is the highest layer number so far; the new rows take the next two numbers.
            int i = FlArrayUtil.max(getLayers());
            String z;
            // With no layer above the die's layer, that layer's top (z position plus thickness) is
            // appended to doubles and its index is used; otherwise the DIE row reuses column 4 of
            // the layer above.
            if (getRow(netexdie.layer).getUp() < 0) {
                doubles.add(getZpos(netexdie.layer) +
                                  getThickness(netexdie.layer));
                z = String.valueOf(doubles.size() - 1);
            } else {
                z = getRow(getRow(netexdie.layer).getUp()).getCol(4);
            }
            // Example: if the highest layer is 5 and the die is on layer 2, DIE becomes layer 6
            // and DIE_WIREBOND layer 7.
            addRow(new ECADTable._TableRow(new String[]{String.valueOf(++i),
                                                        "DIE",
                                                        "METAL",
                                                        String.valueOf(netexdie.thickness),
                                                        z,
                                                        "Silicon"}));
            // The old layer and the DIE row are linked both ways before the die moves, so getZpos
            // and getThickness below read the new DIE layer.
            getRow(netexdie.layer).setUp(i);
            getRow(i).setDown(netexdie.layer);
            netexdie.layer = i;
            // The DIE layer's top becomes the z index of the wirebond row.
            doubles.add(getZpos(netexdie.layer) + getThickness(netexdie.layer));
            addRow(new ECADTable._TableRow(new String[]{String.valueOf(++i),
                                                        "DIE_WIREBOND",
                                                        "METAL",
                                                        "0",
                                                        String.valueOf(doubles.size() -
                                                                               1),
                                                        "-"}));
        }
    }

    public ECADObject getLib() {
        return ((GDSObject) getFile()).getLib();
    }

    public void readObject() throws FlException {
        do {
            if (readStream().isEnd()) {
                break;
            }
        } while (true);
    }
}
