// Stores values with BinaryDB and reads them back; run it with Nashorn's shell (see README.md).
var BinaryDB = Java.type('com.galmeto.datamap.binary.BinaryDB');
var ArrayList = Java.type('java.util.ArrayList');

function roundTrip(value) {
    var bytes = BinaryDB.prepareObject(value);
    return BinaryDB.retrieveObject(bytes);
}

var person = roundTrip({ name: 'Ada', tags: ['math', 'code'], age: 36 });
print('object: ' + person.name + ', ' + person.tags.join('/') + ', ' + person.age);
print('number: ' + roundTrip(42));
print('string: ' + roundTrip('héllo wörld'));
var list = new ArrayList();
list.add('a');
list.add('b');
print('list:   ' + roundTrip(list));
