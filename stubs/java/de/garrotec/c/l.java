// Stand-in for the NetCheck measurement SDK: the service classes given to prepare (each may be null).
package de.garrotec.c;

public class l {
    public final Class<?> srvMgr;
    public final Class<?> srvDevAct;
    public final Class<?> srvJob;

    public l( Class<?> srvMgr, Class<?> srvDevAct, Class<?> srvJob ) {
        this.srvMgr = srvMgr;
        this.srvDevAct = srvDevAct;
        this.srvJob = srvJob;
    }
}
