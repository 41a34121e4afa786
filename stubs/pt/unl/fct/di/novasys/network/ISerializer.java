// Stand-in for the Babel framework, which no registry reachable here serves: own code written from Helper's calls.
package pt.unl.fct.di.novasys.network;

import io.netty.buffer.ByteBuf;

public interface ISerializer<T> {
    void serialize(T t, ByteBuf out);

    T deserialize(ByteBuf in);
}
