// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.exceptions;

public class ProtocolAlreadyExistsException extends Exception {
    public ProtocolAlreadyExistsException(String message) {
        super(message);
    }
}
