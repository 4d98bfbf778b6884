/*
 * Holds the settings that an HDL write reads: a fileset purpose and an optional header comment.
 * Both are mutable after construction, so one instance can be adjusted between writes.
 */
package com.torrazo.hdlwriter;

import com.torrazo.entityinterfaces.moduleext.IModuleGenerateFileSets;

/**
 * Options for how to write the Verilog/VHDL file
 */
public class EntityHdlOptions {
    /**
     * Holds a fileset purpose, not only a language. getSynthPurpose maps a simulation purpose to
     * its synthesis counterpart.
     */
    private IModuleGenerateFileSets.EFilesetPurpose hdlLanguage;
    /**
     * Null until setHeaderComment is called, and getHeaderComment returns that null as is.
     */
    private String headerComment;

    /**
     * Construct with the given purpose
     */
    public EntityHdlOptions(IModuleGenerateFileSets.EFilesetPurpose purpose) {
        hdlLanguage = purpose;
    }

    /**
     * @return the synthesis purpose matching a simulation purpose, otherwise the purpose itself
     */
    public IModuleGenerateFileSets.EFilesetPurpose getSynthPurpose() {
        // For example, SIM_VERILOG maps to SYNTH_VERILOG. Any purpose that is not a simulation
        // one, including a synthesis purpose, comes back unchanged.
        switch (hdlLanguage) {
            case SIM_VHDL:
                return IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VHDL;
            case SIM_VERILOG:
                return IModuleGenerateFileSets.EFilesetPurpose.SYNTH_VERILOG;
            default:
                return hdlLanguage;
         }
    }

    /**
     * Set the purpose to the supplied value
     */
    public void setPurpose(IModuleGenerateFileSets.EFilesetPurpose purpose) {
        hdlLanguage = purpose;
    }

    /**
     * @return the header comment to include in the HDL file
     */
    public String getHeaderComment() {
        return headerComment;
    }

    /**
     * Set the header comment for the generated HDL
     */
    public void setHeaderComment(String headerComment) {
        this.headerComment = headerComment;
    }


}
