/*
 * Base class for chemistry application modes. Every capability query here returns false, and
 * getApple returns null. A subclass overrides only the queries that apply to it. ChemSpec and the
 * expression builders branch on these answers.
 */
package com.mivalio.chem;

import com.mivalio.api.server.ApplMode;
import com.mivalio.api.server.ApplModeArgs;
import com.mivalio.api.server.EmptyApplModeArgs;
import com.mivalio.api.server.SDim;

public abstract class ChemApplMode extends ApplMode
{
  public ChemApplMode(ApplModeArgs args, int i)
  {
    super(args, i);
  }

  /**
   * Derives the space-dimension count from args.sdimtype through SDim.getNSDim before calling the
   * base constructor.
   */
  public ChemApplMode(EmptyApplModeArgs args)
  {
    super(args, SDim.getNSDim(args.sdimtype));
  }

  public boolean isPseudo() { return false; }

  public boolean isConvCond() { return false; }

  public boolean isFlConvCond() { return false; }

  public boolean isConvDiff() { return false; }

  public boolean isDiffusion() { return false; }

  public boolean isElectroKF() { return false; }

  public boolean isMaxwStef() { return false; }

  public ApplMode getApple(String meq)
  { return null; }

  public String getOutForm() { return "general"; }

  /**
   * Every chemistry mode reports the single module name CHEM unless a subclass overrides this.
   */
  public String[] getModules() { return new String[] { "CHEM" }; }
}// end of class ChemApplMode
