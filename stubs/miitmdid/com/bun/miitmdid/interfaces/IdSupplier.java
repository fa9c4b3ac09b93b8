// Stand-in for the MSA device id SDK (com.bun.miitmdid, not served by any registry here): the ids the service hands out.
package com.bun.miitmdid.interfaces;

public interface IdSupplier {
    String getOAID();
}
