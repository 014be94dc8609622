// Simulate the FID of ethanol's 1H spectrum at 400 MHz (CH3 triplet, CH2 quartet, OH singlet) from a
// signal table, then process it as a measured FID would be, and pick its peaks.
var table = [];
function proton(id, shift, group, partners) {
  var j = [];
  for (var k = 0; k < partners.length; k++) j.push({assignmentTo: partners[k], coupling: 7});
  table.push({nucleus: '1H', delta1: shift, atomIDs: [id], diaIDs: [group], j: j});
}
proton('1', 1.18, 'CH3', ['4', '5']);
proton('2', 1.18, 'CH3', ['4', '5']);
proton('3', 1.18, 'CH3', ['4', '5']);
proton('4', 3.65, 'CH2', ['1', '2', '3']);
proton('5', 3.65, 'CH2', ['1', '2', '3']);
proton('6', 2.61, 'OH', []);
var spectrum = SD.simulateNMRSpectrum(table, {from: 0, to: 5, nbPoints: 8192});
spectrum.apodization('exp', 0.5);
spectrum.zeroFilling(8192);
spectrum.fourierTransform();
spectrum.automaticPhase();
spectrum.autoBaseline();
var signals = spectrum.NMRPeakDetection({});
for (var i = 0; i < signals.length; i++) {
  toReturn.append('signals', signals[i].getShift().toFixed(3) + ' ppm, ' + signals[i].getNbPeaks() + ' lines');
}
toReturn.put('points', spectrum.getNbPoints());
