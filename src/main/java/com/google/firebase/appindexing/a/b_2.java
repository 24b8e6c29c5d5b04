package com.google.firebase.appindexing.a;

public final class b_2 extends c_2<b_2> {
    /**
     * Defaults the schema type to "DigitalDocument"; the other constructor accepts any type.
     */
    b_2() {
        super("DigitalDocument");
    }

    b_2(String schemaType) {
        super(schemaType);
    }
}
