package com.valdetix.model3.user;

/**
 * A user (analyst) known by id and abbreviation; the name may be null.
 */
public class Userdef {

    private final int usrID;
    private final String abr;
    /**
     * Only the name can change. Audit matches users across databases by abbreviation, which stays
     * fixed.
     */
    private String name;

    public Userdef(int usrID, String abr, String name) {
        this.usrID = usrID;
        this.abr = abr;
        this.name = name;
    }

    public int getUsrID() {
        return usrID;
    }

    public String getAbr() {
        return abr;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }
}
