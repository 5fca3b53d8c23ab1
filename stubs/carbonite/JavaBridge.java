/*
 * Stand-in for the carbonite library (com.twitter:carbonite), which no registry here serves.
 * Storm's SerializationFactory calls these two members whenever it builds a Kryo instance; they
 * register Kryo serializers for Clojure's value types and persistent collections. Every one of
 * those types is java.io.Serializable, so each is handed on to Kryo's JavaSerializer.
 */
package carbonite;

import clojure.lang.BigInt;
import clojure.lang.Cons;
import clojure.lang.Keyword;
import clojure.lang.PersistentArrayMap;
import clojure.lang.PersistentHashMap;
import clojure.lang.PersistentHashSet;
import clojure.lang.PersistentList;
import clojure.lang.PersistentTreeMap;
import clojure.lang.PersistentTreeSet;
import clojure.lang.PersistentVector;
import clojure.lang.Ratio;
import clojure.lang.Symbol;

import com.esotericsoftware.kryo.Kryo;
import com.esotericsoftware.kryo.serializers.JavaSerializer;

public class JavaBridge {

	public static void registerPrimitives(Kryo kryo) {
		register(kryo, Keyword.class, Symbol.class, Ratio.class, BigInt.class);
	}

	public static void registerCollections(Kryo kryo) {
		register(kryo, PersistentArrayMap.class, PersistentHashMap.class, PersistentTreeMap.class,
				PersistentVector.class, PersistentHashSet.class, PersistentTreeSet.class,
				PersistentList.class, ((Object) PersistentList.EMPTY).getClass(), Cons.class);
	}

	private static void register(Kryo kryo, Class<?>... types) {
		JavaSerializer serializer = new JavaSerializer();
		for (Class<?> type : types) {
			kryo.register(type, serializer);
		}
	}
}
