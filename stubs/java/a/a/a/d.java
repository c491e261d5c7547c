// Stand-in for the NetCheck measurement SDK: marks an Application that registers itself with the SDK.
package a.a.a;

public interface d {
}
