/* Stand-in for the MSA OAID SDK, which no registry here serves: only what the library calls. */
package com.bun.miitmdid.interfaces;

public interface IdSupplier {

    String getOAID();
}
