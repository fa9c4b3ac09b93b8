// Stand-in for the MSA device id SDK (com.bun.miitmdid, not served by any registry here): told the ids once the service answers.
package com.bun.miitmdid.interfaces;

public interface IIdentifierListener {
    void OnSupport(boolean isSupport, IdSupplier supplier);
}
