package com.mivalio.cfd;

import com.mivalio.api.server.ApplEqu;
import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplProp;
import com.mivalio.api.server.Coeff;
import com.mivalio.api.server.Fem;
import com.mivalio.gui.Gui;
import com.mivalio.gui.dialogs.MessageDlg;
import com.mivalio.gui.event.ApplEvent;
import com.mivalio.gui.event.ApplEventAdapter;
import com.mivalio.util.CoreUtil;
import com.mivalio.util.FlException;

import java.util.HashMap;

/**
 * Listens for equation changes and switches the interfacial or slip property on when a domain
 * setting requires it.
 */
public class ApplEquChangeHandler extends ApplEventAdapter {

    /**
     * Invokes code for certain changes to the application mode equation that
     * change the set of active application mode properties or variables. 
     * 
     * @see com.mivalio.gui.event.ApplEventAdapter
     */
    public void applEquChanged(ApplEvent ev, ApplMode am, int equid)
    {
        ApplEqu equ = am.getEqu(equid);

        Coeff masstype = equ.get("masstype");
        boolean activate = false;
        if (masstype != null) {
            for (int i = 0; i < equ.length(); i++) {
                if (masstype.get(i).getPlain(0, 0).equals("twofilm")) {
                    activate = true;
                    break;
                }
            }
        }
        // The interfacial property is only switched on here, never off, and only when some
        // domain's masstype is twofilm.
        if (activate) {
            ApplProp interfacialProp = am.getProp("interfacial");
            if (interfacialProp != null && !interfacialProp.get().equals("on")) {
                Fem fem = CoreUtil.getFem(ev.getModelHandle().getFemTag());
                // The old value and the map of all property values are taken before set, so
                // propConvert sees the state being left.
                String oldv = interfacialProp.get();
                HashMap modelMap = new HashMap();
                ApplProp[] props = am.getApplProps();
                for (int i = 0; i < props.length; i++) {
                    modelMap.put(props[i].getName(), props[i].get());
                }

                interfacialProp.set("on");
                interfacialProp.propConvert(fem, am, oldv, modelMap);

                // Elements are reset before the model is rebuilt. An FlException is only shown in
                // a dialog, and the navigator is still refreshed.
                CoreUtil.resetElements(am);
                try {
                    CoreUtil.setFem(fem.multiphysics());
                } catch (FlException e) {
                    MessageDlg.show(e);
                }

                /*
                 * The property has been set through the API and must now
                 * be redrawn in the GUI.
                 */
                Gui.getModelManager().getModelNavigator().refresh(false);
                Gui.getModelManager().getModelNavigator().select(am);
            }
        }
        //the displacement type decides whether the solid or the liquid
        //slip type coefficient is checked for the SN slip condition.
        Coeff disptype = equ.get("disptype");
        Coeff slipStype = equ.get("slipStype");
        Coeff slipLtype = equ.get("slipLtype");
        boolean enabled = false;
        if (disptype != null) {
            for (int i = 0; i < equ.length(); i++) {
                String slipType;
                // Only the slip coefficient matching each domain's displacement type is checked;
                // slipStype and slipLtype are read without null checks once disptype exists.
                if (disptype.get(i).get().equals("(solid)")) {
                    //if solid disptype then use slipStype
                    slipType = slipStype.get(i).getPlain(0, 0);
                } else //else use slipLtype
                {
                    slipType = slipLtype.get(i).getPlain(0, 0);
                }
                if (slipType.equals("SN")) {
                    enabled = true;
                    break;
                }
            }
        }
        if (enabled) {
            ApplProp slipProp = am.getProp("slip");
            // Same sequence as for the interfacial property, here switching slip to SN.
            if (slipProp != null && !slipProp.get().equals("SN")) {
                Fem fem = CoreUtil.getFem(ev.getModelHandle().getFemTag());
                String oldv = slipProp.get();
                HashMap modelMap = new HashMap();
                ApplProp[] props = am.getApplProps();
                for (int i = 0; i < props.length; i++) {
                    modelMap.put(props[i].getName(), props[i].get());
                }

                slipProp.set("SN");
                slipProp.propConvert(fem, am, oldv, modelMap);

                CoreUtil.resetElements(am);
                try {
                    CoreUtil.setFem(fem.multiphysics());
                } catch (FlException e) {
                    MessageDlg.show(e);
                }

                /*
                 * The property has been set through the API and must now
                 * be redrawn in the GUI.
                 */
                Gui.getModelManager().getModelNavigator().refresh(false);
                Gui.getModelManager().getModelNavigator().select(am);
            }
        }
    }
}
