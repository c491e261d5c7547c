// Stand-in for the NetCheck measurement SDK: string checks.
package a.a.j;

public class a_2 {

    /**
     * @return <code>true</code> if the string is null or blank
     */
    public static boolean a( String s ) {
        return ( s == null ) || s.trim().isEmpty();
    }
}
