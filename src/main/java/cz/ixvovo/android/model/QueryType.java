/*
 * Two query kinds with int codes; getType maps 0 and 1 back to them and returns null for any other
 * code.
 */
package cz.ixvovo.android.model;

public enum QueryType {
    Aktualizace(0),
    Zapis(1);

    public int num;

    QueryType(int num) {
        this.num = num;
    }

    public static QueryType getType(int num) {
        switch (num) {
            case 0:
                return Aktualizace;
            case 1:
                return Zapis;
        }
        return null;
    }
}
