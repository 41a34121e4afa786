// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.babel.exceptions;

public class HandlerRegistrationException extends Exception {
    public HandlerRegistrationException(String message) {
        super(message);
    }
}
