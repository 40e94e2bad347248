/*
 * Turns AZ expression strings into AZExpression lists and keeps NameNode-wide placement state in
 * one shared instance. getAZExpressionObject goes through a cache whose loader calls parse. parse
 * splits on ';' into parseExpression, which splits on ',' into parsePolicy, with number reading
 * each bracketed count. addAZ builds the list of AZs as datanodes join, getLocalAZ reads a file's
 * local AZ from its xattrs, and shortPipeline orders chosen targets by network distance.
 */
package org.apache.hadoop.hdfs.server.blockmanagement.azexpression;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutionException;

import org.apache.hadoop.fs.XAttr;
import org.apache.hadoop.hdfs.server.blockmanagement.DatanodeStorageInfo;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DataCenterPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.DistributedAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.ExpressionType;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.LocalAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneAZPolicy;
import org.apache.hadoop.hdfs.server.blockmanagement.azexpression.AZExpression.OneRandomAZPolicy;
import org.apache.hadoop.net.NetworkTopology;
import org.apache.hadoop.net.Node;

import com.google.common.cache.CacheBuilder;
import com.google.common.cache.CacheLoader;
import com.google.common.cache.LoadingCache;

/**
 * Parses AZ expression values, once per value, and keeps what placement shares across the NameNode:
 * the AZs the cluster has, the file's local AZ and the pipeline order of chosen targets.
 */
public final class AZExpressionManager {

  /** The keywords a policy may name instead of an AZ. */
  public enum PolicyType {
    LOCAL_AZ, ONE_AZ, ONE_RANDOM_AZ
  }

  private static final AZExpressionManager INSTANCE = new AZExpressionManager();

  /**
   * No size or expiry is set, so each distinct value is parsed once and kept. A failed parse is
   * not cached, and its IOException arrives wrapped in an ExecutionException.
   */
  private final LoadingCache<String, List<AZExpression>> expressions = CacheBuilder.newBuilder()
      .build(new CacheLoader<String, List<AZExpression>>() {
        @Override
        public List<AZExpression> load(String value) throws IOException {
          return parse(value);
        }
      });

  /**
   * Copy-on-write lets the list returned by getAZList be read without locking while datanodes
   * join.
   */
  private final List<String> azList = new CopyOnWriteArrayList<>();

  private AZExpressionManager() {
  }

  public static AZExpressionManager getInstance() {
    return INSTANCE;
  }

  /** The expressions of value in written order; one that does not parse fails the whole value. */
  public List<AZExpression> getAZExpressionObject(String value) throws ExecutionException {
    return expressions.get(value);
  }

  /** The AZ the file counts as local, from its trusted.local.az.node xattr, or null. */
  public String getLocalAZ(Map<String, XAttr> xAttrs) {
    XAttr localAZ = xAttrs.get("trusted.local.az.node");
    // A missing xattr, or one with no value, gives null; otherwise the bytes are read as UTF-8.
    return localAZ == null || localAZ.getValue() == null ? null
        : new String(localAZ.getValue(), StandardCharsets.UTF_8);
  }

  /** The AZs the cluster has had a datanode in, in the order they appeared. */
  public List<String> getAZList() {
    return azList;
  }

  /** Called by the topology when a datanode is added. */
  public void addAZ(String az) {
    if (!azList.contains(az)) {
      azList.add(az);
    }
  }

  /**
   * Orders chosen for a short write pipeline: from the writer, or the first chosen when there is
   * none, each next target is the nearest remaining one by network path, ties in chosen order.
   */
  public DatanodeStorageInfo[] shortPipeline(List<DatanodeStorageInfo> chosen, Node writer) {
    // Trace with writer dn4 on /az2/rack2 and chosen dn1 (/az1/rack1), dn3 (/az2/rack1) and dn4.
    // Distances from dn4 are 6, 4 and 0, so dn4 comes first. From dn4, dn3 at 4 beats dn1 at 6, so
    // dn1 is last.
    List<DatanodeStorageInfo> remaining = new ArrayList<>(chosen);
    List<DatanodeStorageInfo> pipeline = new ArrayList<>(chosen.size());
    Node previous = writer;
    while (!remaining.isEmpty()) {
      DatanodeStorageInfo nearest = remaining.get(0);
      // With no writer, the first chosen target leads unchanged.
      if (previous != null) {
        for (DatanodeStorageInfo storage : remaining) {
          // Strict less-than keeps the earliest chosen target on a tie.
          if (NetworkTopology.getDistanceByPath(previous, storage.getDatanodeDescriptor())
              < NetworkTopology.getDistanceByPath(previous, nearest.getDatanodeDescriptor())) {
            nearest = storage;
          }
        }
      }
      // Removing by object drops only the first equal entry, so a target listed twice is placed
      // twice.
      remaining.remove(nearest);
      pipeline.add(nearest);
      previous = nearest.getDatanodeDescriptor();
    }
    return pipeline.toArray(new DatanodeStorageInfo[0]);
  }

  /** value := expression (';' expression)*, empty pieces skipped. */
  private static List<AZExpression> parse(String value) throws IOException {
    List<AZExpression> parsed = new ArrayList<>();
    // String.split drops trailing empty pieces and the isEmpty check skips inner ones, so "A;;B;"
    // yields two expressions.
    for (String expression : value.split(";")) {
      if (!expression.isEmpty()) {
        parsed.add(parseExpression(expression));
      }
    }
    return parsed;
  }

  /** expression := TYPE ['[' MIN ']'] ':' policy (',' policy)*, empty policies skipped. */
  private static AZExpression parseExpression(String expression) throws IOException {
    // Trace "REP[2]:az1[2],az2|az3[1][*]": head "REP[2]" gives type REP and minimum 2, then the
    // policies "az1[2]" and "az2|az3[1][*]" are parsed.
    int colon = expression.indexOf(':');
    if (colon < 0) {
      throw new IOException("Missing ':' in AZ expression " + expression);
    }
    String head = expression.substring(0, colon);
    int bracket = head.indexOf('[');
    String typeName = bracket < 0 ? head : head.substring(0, bracket);
    ExpressionType type;
    try {
      // valueOf is case-sensitive, so "rep" is an unknown type.
      type = ExpressionType.valueOf(typeName);
    } catch (IllegalArgumentException e) {
      throw new IOException("Unknown type " + typeName + " in AZ expression " + expression);
    }
    // Without a bracket the minimum is 1. "REP[2]x" fails because the bracket part must end in
    // ']'.
    int minReplica = bracket < 0 ? 1 : number(head.substring(bracket), expression);
    List<DataCenterPolicy> policies = new ArrayList<>();
    for (String policy : expression.substring(colon + 1).split(",")) {
      if (!policy.isEmpty()) {
        policies.add(parsePolicy(policy, expression));
      }
    }
    // A value like "REP:" or "REP:," has no policy and fails.
    if (policies.isEmpty()) {
      throw new IOException("No policy in AZ expression " + expression);
    }
    return new AZExpression(type, minReplica, policies);
  }

  /** policy := target ('|' fallback)* ['[' COUNT ']'] ['[*]']. */
  private static DataCenterPolicy parsePolicy(String policy, String expression)
      throws IOException {
    int bracket = policy.indexOf('[');
    // Trace "az2|az3[1][*]": the part before '[' splits into target "az2" and fallbacks ["az3"].
    // The rest splits after each ']' into "[1]" and "[*]", giving count 1 and strict false.
    List<String> names = new ArrayList<>(Arrays.asList(
        (bracket < 0 ? policy : policy.substring(0, bracket)).split("\\|")));
    String target = names.remove(0);
    // With no bracket the count is 0 and the policy is strict, as for each AZ of "EC:az1,az2,az3".
    // A repeated count keeps the last one, and suffix order does not matter.
    int count = 0;
    boolean strict = true;
    for (String suffix : bracket < 0 ? new String[0] : policy.substring(bracket).split("(?<=])")) {
      if (suffix.equals("[*]")) {
        strict = false;
      } else {
        count = number(suffix, expression);
      }
    }
    // Only exact keywords pick the special policies. Any other target, even one with no datanodes
    // such as az9, becomes a named AZ policy.
    if (target.equals(PolicyType.LOCAL_AZ.toString())) {
      return new LocalAZPolicy(count, strict, names);
    } else if (target.equals(PolicyType.ONE_AZ.toString())) {
      return new OneAZPolicy(count, strict, names);
    } else if (target.equals(PolicyType.ONE_RANDOM_AZ.toString())) {
      return new OneRandomAZPolicy(count, strict, names);
    }
    return new DistributedAZPolicy(target, count, strict, names);
  }

  /** The whole number in "[n]". */
  private static int number(String bracketed, String expression) throws IOException {
    try {
      // A bracket whose inside is not an int, such as "[x]", falls through to the same IOException
      // as a malformed bracket, and the message quotes it.
      if (bracketed.startsWith("[") && bracketed.endsWith("]")) {
        return Integer.parseInt(bracketed.substring(1, bracketed.length() - 1));
      }
    } catch (NumberFormatException e) {
      // reported below
    }
    throw new IOException("Not a whole number: " + bracketed + " in AZ expression " + expression);
  }
}
