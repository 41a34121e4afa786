// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.generic;

public abstract class ProtoMessage {
    private final short id;

    public ProtoMessage(short id) {
        this.id = id;
    }

    public short getId() {
        return id;
    }
}
