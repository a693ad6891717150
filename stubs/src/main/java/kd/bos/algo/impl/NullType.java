// Stand-in for the host platform: the type of a column whose values are all null so far ("null as x", addNullField).
package kd.bos.algo.impl;

import kd.bos.algo.DataType;

/** Type of a column with no known type: values keep their own class, and a union takes the other side's type. */
public class NullType extends DataType {
}
