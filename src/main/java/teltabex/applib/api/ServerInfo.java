/*
 * Describes one server endpoint: host, address, port, numeric id and weight, with -1 marking an
 * unset port or id. The weight field packs three cases. Integer.MAX_VALUE or MIN_VALUE mean the
 * default weight, a non-negative value is an explicit weight, and any other negative value marks a
 * disabled server whose weight is stored as its bitwise complement.
 */
package teltabex.applib.api;

import java.util.NoSuchElementException;

public class ServerInfo implements Cloneable {


    String host;


    String address;


    int port;


    int id;



    int weight;


    int state;


    long timestamp;


    public ServerInfo() {

        host = "";
        address = "";
        port = -1;
        id = -1;
        weight = Integer.MAX_VALUE;
        state = 0;
        timestamp = 0;
    }

    void setId(ConfigEntry node) {

        if (node.hasValue()) {

            // An id must be 0 to 32767; an entry without a value leaves the id unset.
            this.id = node.getShort(0);
        } else {

            this.id = -1;
        }
    }

    void setWeight(ConfigEntry node) {

        if (node.hasValue()) {

            // The range stops one below MAX_VALUE, which would read as the default weight.
            this.weight = node.getIntInRange(0, Integer.MAX_VALUE - 1);
        } else {

            this.weight = Integer.MAX_VALUE;
        }
    }

    public String getAddress() {

        return this.address;
    }

    public String getHost() {

        return this.host;
    }

    public int getPort() {

        return this.port;
    }

    public int getId() {

        if (!hasId()) {

            throw new NoSuchElementException("No id for host: " + this.host);
        }

        return this.id;
    }

    public int getWeight() {

        if (isDefaultWeight()) {

            // The default weight is reported as 10.
            return 10;
        } else if (this.weight >= 0) {

            return this.weight;
        } else {

            // A disabled weight is stored complemented: a stored -6 gives ~(-6) = 5.
            return ~this.weight;
        }
    }

    @Override
    public String toString() {

        String str = this.host + '(' + this.address;

        if (this.port != -1) {

            str = str + ':' + this.port;
        }

        if (hasId()) {

            str = str + "; id=" + this.id;
        }

        if (!isDefaultWeight()) {

            str = str + "; weight=" + getWeight();
        }

        if (isDisabled()) {

            str = str + "; disabled";
        }

        return str + ')';
    }

    public boolean hasId() {

        return this.id != -1;
    }

    public boolean isDefaultWeight() {

        return this.weight == Integer.MAX_VALUE
                || this.weight == Integer.MIN_VALUE;
    }

    public boolean isDisabled() {

        return this.weight < 0;
    }

}
