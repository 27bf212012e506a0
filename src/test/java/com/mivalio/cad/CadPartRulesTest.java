package com.mivalio.cad;

import static com.mivalio.cad.CadParts.block;
import static com.mivalio.cad.CadParts.entsize;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotSame;
import static org.junit.jupiter.api.Assertions.assertSame;

import com.mivalio.geom.Geom;
import com.mivalio.util.Prop;

import org.junit.jupiter.api.Test;

/**
 * The rules the CAD part's jobs rest on: the order of the repair steps, the entity size that the
 * repair commands give the finders, and the association that a changed part keeps with the
 * geometry its original belongs to.
 */
class CadPartRulesTest {

  private static Prop steps(String... pairs) {
    Prop p = new Prop();
    for (int i = 0; i < pairs.length; i += 2)
      p.set(pairs[i], pairs[i + 1]);
    return p;
  }

  @Test
  void repairCleansOrElseSimplifiesThenRepairs() throws Exception {
    // cleaning keeps the plate's short edges; simplifying and repairing collapse them
    Cad3Part plate = block("1", "1", "0.0005");
    Geom cleaned = plate.repair(steps("clean", "on", "simplify", "1", "repair", "off"), new Prop());
    assertNotSame(plate, cleaned);
    assertEquals(8, cleaned.getNDom(0));
    assertEquals(4, plate.repair(steps("simplify", "1", "repair", "off"), new Prop()).getNDom(0));
    assertEquals(4, plate.repair(steps("clean", "on"), new Prop()).getNDom(0));
    // no step: the part itself
    assertSame(plate, plate.repair(steps("simplify", "0", "repair", "off"), new Prop()));
  }

  @Test
  void findersUseTheEntitySizeTheCommandGives() throws Exception {
    // a 1 by 1 plate 0.005 thick: with an entity size of 0.01 its thin edges and faces are defects
    Cad3Part plate = block("1", "1", "0.005");
    assertEquals(4, plate.findShortEdges(entsize(0.01))[0].length);
    assertEquals(4, plate.findSliverFaces(entsize(0.01)).length);
    assertEquals(4, plate.findSpikes(entsize(0.01)).length);
    // and with one of 0.001 none are
    assertEquals(0, plate.findShortEdges(entsize(0.001))[0].length);
  }

  @Test
  void changedPartsKeepTheAssociationOfTheirFaces() throws Exception {
    // a part taken into a geometry with association: its faces map to that geometry's faces
    Cad3Part box = block("1", "1", "1");
    Prop assoc = new Prop();
    assoc.set("geomassoc", "on");
    Geom model = Geom.csg(new Geom[] {box}, 3, assoc, new Prop());
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5}, box.getAssocInd(model, 2));

    // face 0 deleted: the result's faces are the model's faces 1 to 5
    Geom deleted = box.deleteFaces(new int[] {0}, new Prop(), new Prop());
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, deleted.getAssocInd(model, 2));
    // face 0 detached: each piece keeps its own faces
    Geom[] pieces = box.detachFaces(new int[] {0}, new Prop(), new Prop());
    assertArrayEquals(new int[] {1, 2, 3, 4, 5}, pieces[0].getAssocInd(model, 2));
    assertArrayEquals(new int[] {0}, pieces[1].getAssocInd(model, 2));
    // repaired: the same faces
    assertArrayEquals(new int[] {0, 1, 2, 3, 4, 5},
                      box.repair(new Prop(), new Prop()).getAssocInd(model, 2));
  }
}
