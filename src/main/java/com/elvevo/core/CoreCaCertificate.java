package com.elvevo.core;

import java.io.Serializable;

/**
 * A card scheme public key, named by its RID followed by its two-character index.
 */
public class CoreCaCertificate implements Serializable {
    private String rid;

    public CoreCaCertificate(String rid) {
        this.rid = rid;
    }

    public String getRid() {
        return rid;
    }
}
