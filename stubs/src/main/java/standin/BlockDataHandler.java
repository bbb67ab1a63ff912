/*
 * Stand-in server: block data as a proxy of the property interfaces a material has, backed by a
 * map. getX/isX read property x, setX writes it; the few derived members are answered here.
 */
package standin;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.EnumSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.Ageable;
import org.bukkit.block.data.BlockData;
import org.bukkit.block.data.Directional;
import org.bukkit.block.data.Levelled;
import org.bukkit.block.data.Lightable;
import org.bukkit.block.data.MultipleFacing;
import org.bukkit.block.data.type.Fence;
import org.bukkit.block.data.type.Leaves;

public final class BlockDataHandler implements InvocationHandler {
    private static final Set<BlockFace> SIDES = EnumSet.of(BlockFace.NORTH, BlockFace.EAST, BlockFace.SOUTH, BlockFace.WEST);
    private final Material material;
    private final Map<String, Object> props;

    private BlockDataHandler(Material material, Map<String, Object> props) {
        this.material = material;
        this.props = props;
    }

    /** Fresh data for a material, with the game's default properties. */
    public static BlockData create(Material material) {
        String n = material.name();
        List<Class<?>> types = new ArrayList<>();
        Map<String, Object> props = new LinkedHashMap<>();
        if (n.endsWith("CAULDRON") && material != Material.CAULDRON && material != Material.LAVA_CAULDRON
                || material == Material.COMPOSTER || material == Material.WATER || material == Material.LAVA) {
            types.add(Levelled.class);
            props.put("level", n.endsWith("CAULDRON") ? 3 : 0);
            props.put("maximumLevel", n.endsWith("CAULDRON") ? 3 : material == Material.COMPOSTER ? 8 : 15);
        }
        // Furnaces and smokers start lit here; in the game only campfires start lit, and the
        // others start with lit=false.
        if (n.endsWith("CAMPFIRE") || material == Material.FURNACE || material == Material.SMOKER) {
            types.add(Lightable.class);
            props.put("lit", true);
        }
        if (n.endsWith("CAMPFIRE") || material == Material.FURNACE || material == Material.SMOKER
                || material == Material.BARREL || material == Material.DECORATED_POT || material == Material.CHISELED_BOOKSHELF
                || material == Material.CARVED_PUMPKIN || material == Material.JACK_O_LANTERN || material == Material.DISPENSER
                || material == Material.PISTON || material == Material.HOPPER || material == Material.BELL || material == Material.CHEST) {
            types.add(Directional.class);
            props.put("facing", material == Material.BARREL || material == Material.DISPENSER || material == Material.PISTON
                    ? BlockFace.UP : material == Material.HOPPER ? BlockFace.DOWN : BlockFace.NORTH);
        }
        if (material == Material.VINE || material == Material.GLOW_LICHEN || n.endsWith("_PANE")) types.add(MultipleFacing.class);
        if (n.endsWith("_FENCE")) types.add(Fence.class);
        if (n.endsWith("_LEAVES")) {
            types.add(Leaves.class);
            props.put("persistent", false);
        }
        if (material == Material.WHEAT) {
            types.add(Ageable.class);
            props.put("age", 0);
            props.put("maximumAge", 7);
        }
        if (types.isEmpty()) types.add(BlockData.class);
        return make(material, types, props);
    }

    private static BlockData make(Material material, List<Class<?>> types, Map<String, Object> props) {
        return (BlockData) Proxy.newProxyInstance(BlockData.class.getClassLoader(), types.toArray(Class<?>[]::new),
                new BlockDataHandler(material, props));
    }

    /** Sets a property from console text, such as level=2, facing=east, lit=false or north=true. */
    public static void set(BlockData data, String name, String value) {
        BlockDataHandler h = (BlockDataHandler) Proxy.getInvocationHandler(data);
        Object old = h.props.get(name);
        if (old instanceof Integer) h.props.put(name, Integer.parseInt(value));
        else if (old instanceof BlockFace) h.props.put(name, BlockFace.valueOf(value.toUpperCase(Locale.ROOT)));
        else h.props.put(name, Boolean.parseBoolean(value));
    }

    @Override
    public Object invoke(Object self, Method method, Object[] args) {
        String name = method.getName();
        switch (name) {
            case "getMaterial": return material;
            case "clone": return make(material, List.of(self.getClass().getInterfaces()), new LinkedHashMap<>(props));
            case "getAsString": return toString();
            case "toString": return toString();
            case "hashCode": return material.hashCode() * 31 + props.hashCode();
            case "equals": return args[0] instanceof BlockData o && Proxy.isProxyClass(o.getClass())
                    && Proxy.getInvocationHandler(o) instanceof BlockDataHandler h && h.material == material && h.props.equals(props);
            case "hasFace": return Boolean.TRUE.equals(props.get(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT)));
            case "setFace":
                props.put(((BlockFace) args[0]).name().toLowerCase(Locale.ROOT), args[1]);
                return null;
            case "getFaces": {
                Set<BlockFace> faces = EnumSet.noneOf(BlockFace.class);
                for (BlockFace f : BlockFace.values()) {
                    if (Boolean.TRUE.equals(props.get(f.name().toLowerCase(Locale.ROOT)))) faces.add(f);
                }
                return faces;
            }
            // Glow lichen gets only the four sides here, though in the game it can grow on all six
            // faces.
            case "getAllowedFaces": return material == Material.VINE ? EnumSet.of(BlockFace.NORTH, BlockFace.EAST,
                    BlockFace.SOUTH, BlockFace.WEST, BlockFace.UP) : EnumSet.copyOf(SIDES);
            default:
        }
        if (name.startsWith("set") && args != null && args.length == 1) {
            props.put(Character.toLowerCase(name.charAt(3)) + name.substring(4), args[0]);
            return null;
        }
        String prop = name.startsWith("get") ? name.substring(3) : name.startsWith("is") ? name.substring(2) : name;
        return props.get(Character.toLowerCase(prop.charAt(0)) + prop.substring(1));
    }

    @Override
    public String toString() {
        String n = "minecraft:" + material.name().toLowerCase(Locale.ROOT);
        if (props.isEmpty()) return n;
        StringBuilder sb = new StringBuilder(n).append('[');
        new TreeMap<>(props).forEach((k, v) -> {
            if (!k.startsWith("maximum")) sb.append(k).append('=').append(String.valueOf(v).toLowerCase(Locale.ROOT)).append(',');
        });
        sb.setLength(sb.length() - 1);
        return sb.append(']').toString();
    }
}
